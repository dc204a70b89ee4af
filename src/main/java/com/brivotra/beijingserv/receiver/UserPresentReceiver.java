/*
 * Starts the message service on unlock, screen-off or screen-on broadcasts if it is not already
 * running, and ignores every other action. The running check matches the class name among at most
 * 30 running services.
 */
package com.brivotra.beijingserv.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivotra.beijingserv.service.MessageService;

import java.util.List;

public class UserPresentReceiver extends BroadcastReceiver {

    final String TAG = "UserPresentReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action=intent.getAction();

        // ACTION_SCREEN_ON and ACTION_SCREEN_OFF are delivered only to receivers registered in
        // code, not through the manifest. Whether those two branches ever fire therefore depends
        // on how this receiver is registered.
        if (action.equals(Intent.ACTION_USER_PRESENT)||action.equals(Intent.ACTION_SCREEN_OFF)||action.equals(Intent.ACTION_SCREEN_ON)) {
            boolean service = isServiceExist(context);
            if (!service) {
                MessageService.actionStart(context);
                Log.i(TAG, "BootReceiver=MessageService.actionStart");
            }
        }

    }

    /**
     * True only when a running service's class name equals the literal MessageService name.
     * Renaming the class without updating the string makes the service start on every matching
     * broadcast.
     */
    private boolean isServiceExist(Context context) {
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(30);
        for (ActivityManager.RunningServiceInfo runn : runningService) {
            if (runn.service.getClassName().equals("com.brivotra.beijingserv.service.MessageService")) {
                return true;
            }
        }
        return false;
    }
}
