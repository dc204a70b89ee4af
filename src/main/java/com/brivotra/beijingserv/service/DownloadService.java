/*
 * Downloads app packages when an "action.DOWNLOAD_APP" broadcast arrives and shows progress in a
 * notification per app. The receiver posts the app id to handler2, which looks the app up and runs
 * a DownloadTask. The task resolves a save path through the cache index, deletes any stale file
 * and starts an HTTP GET. Its callbacks post to handler1 for notification changes and to handler2
 * for toasts. Every outcome resets the app in the manager and sends the "App_Fresh_All_Data"
 * broadcast.
 */
package com.brivotra.beijingserv.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cl.yjjc.CacheIndexTable;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.CzzAppDetailActivity;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.helper.AppPackageHelper;
import com.brivotra.beijingserv.helper.PackageHelper;
import com.brivotra.beijingserv.models.CzzApp;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.DateTimeUtils;
import com.brivotra.beijingserv.util.ToastUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class DownloadService extends Service {

    private NotificationManager notificationManager;
    /**
     * Refresh broadcast sent after each success, failure or cancel so other components reload app
     * data. It is built once in onCreate and reused.
     */
    private Intent in;
    /**
     * Live notifications keyed by app id, which is also the id passed to notify and cancel.
     * Entries are created on start, updated on progress and removed at the end, so a progress
     * message needs the start message first.
     */
    private Map<Integer, Notification> nMap;

    public static void actionStart(Context context) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        nMap = new HashMap<Integer, Notification>();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        in = new Intent("App_Fresh_All_Data");
        // The receiver stays registered for the life of the service, and onDestroy unregisters it,
        // so downloads can only be triggered while the service exists.
        registerReceiver(downReceiver, new IntentFilter("action.DOWNLOAD_APP"));
    }

    @Override
    public void onDestroy() {
        nMap = null;
        unregisterReceiver(downReceiver);
        actionStart(this);
    }

    // Shows, updates and removes the download progress notification
    private Handler handler1 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Notification mNotify;
            // arg1 carries the app id in every case, and arg2 is the progress percent for case 1.
            // This handler is created without a Looper, so it runs on the thread that constructed
            // the service.
            switch (msg.what) {
                case 0:
                    CzzApp app0 = CzzApplication.manager.selectOneApp(msg.arg1);
                    mNotify = new Notification();
                    mNotify.icon = R.drawable.icon_down;
                    mNotify.tickerText = app0.getAppName() + "\t开始下载";
                    mNotify.when = System.currentTimeMillis();
                    mNotify.contentView = new RemoteViews(getApplication().getPackageName(), R.layout.notification_download);
                    mNotify.contentView.setProgressBar(R.id.progressBar1, 100, 0, false);
                    mNotify.contentView.setTextViewText(R.id.show, "进度0%");
                    mNotify.contentView.setImageViewResource(R.id.img, R.drawable.icon_down);
                    mNotify.contentView.setTextViewText(R.id.title, app0.getAppName());
                    Intent intent = new Intent(DownloadService.this, CzzAppDetailActivity.class);
                    intent.putExtra("appID", app0.getAppID());
                    intent.putExtra("arrive", true);
                    mNotify.contentIntent = PendingIntent.getActivity(DownloadService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The notification is stored before posting so case 1 can find it under the
                    // same id.
                    nMap.put(app0.getAppID(), mNotify);
                    notificationManager.notify(app0.getAppID(), mNotify);
                    break;
                case 1:
                    CzzApp app = CzzApplication.manager.selectOneApp(msg.arg1);
                    // Depends on case 0 having stored this notification. It changes the same
                    // RemoteViews and reposts under the same id, so the notification updates in
                    // place.
                    mNotify = nMap.get(msg.arg1);
                    mNotify.contentView.setProgressBar(R.id.progressBar1, 100, msg.arg2, false);
                    mNotify.contentView.setTextViewText(R.id.title, app.getAppName());
                    mNotify.contentView.setTextViewText(R.id.show, msg.arg2 + "%");
                    notificationManager.notify(msg.arg1, mNotify);
                    break;
                case 2:
                    CzzApp app1 = CzzApplication.manager.selectOneApp(msg.arg1);
                    // endDown sends this case on success, failure and cancel alike, so the
                    // progress notification is removed for every outcome.
                    notificationManager.cancel(msg.arg1);
                    nMap.remove(msg.arg1);
                    Toast.makeText(DownloadService.this, app1.getAppName() + "\t下载完毕", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Each call builds a fresh task holding its own cache index row.
     */
    public void download(CzzApp app) {
        new DownloadTask(app).download();
    }

    private final class DownloadTask {

        private CzzApp app;

        private CacheIndexTable ci;

        private DownloadTask(CzzApp mApp) {
            this.app = mApp;
            ci = new CacheIndexTable();
        }

        /**
         * With no cached entry, app id 42 gets AppRunInfo.APP_APK_PATH + "app_42.apk", and the new
         * index row is inserted before the download begins.
         */
        public void download() {
            ci.setWebURL(app.getAttachment());
            String url = CzzApplication.cacheFile.searchFileSaveURL(ci);
            if (TextUtils.isEmpty(url)) {
                url = AppRunInfo.APP_APK_PATH + "app_" + app.getAppID() + ".apk";
                ci.setFileSaveURL(url);
                CzzApplication.cacheFile.insertIndex(ci);
            } else {
                ci.setFileSaveURL(url);
            }
            // Any existing file at the path is deleted so the download writes a fresh one. A
            // failed delete is ignored.
            try {
                File file = new File(url);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {

            }

            // Uses the URL and save path held in the index row, with low-priority parameters from
            // PackageHelper.
            CzzApplication.httpDownload.download(HttpRequest.HttpMethod.GET, ci.getWebURL(), ci.getFileSaveURL(), PackageHelper.getParamsByPriority(PackageHelper.Priority_low), true, false,
                    new RequestCallBack<File>() {
                        @Override
                        public void onSuccess(ResponseInfo<File> responseInfo) {
                            send(1);
                            ToastUtils.showToast(DownloadService.this, "下载成功!", app.getAppName());
                            // Reset and refresh broadcast happen before the index write below, so
                            // listeners refresh even if that write throws.
                            CzzApplication.manager.resetOne(app.getAppID());
                            sendBroadcast(in);
                            try {
                                // Records cache time and file size, then updates the row if it
                                // exists (the usual case after download() inserted it) or inserts
                                // it. Exceptions are only logged, and endDown still runs
                                // afterwards.
                                ci.setCacheTime(DateTimeUtils.getNowTime());
                                ci.setFileSize((int) responseInfo.result.length());
                                CacheIndexTable mci = CzzApplication.cacheFile.searchIndex(ci);
                                if (mci != null) {
                                    CzzApplication.cacheFile.updateIndex(ci);
                                } else {
                                    CzzApplication.cacheFile.insertIndex(ci);
                                }
                                AppPackageHelper.readApkFile(DownloadService.this, ci.getFileSaveURL(), app.getAppID());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            endDown();
                        }

                        @Override
                        public void onStart() {
                            // Asks handler1 to build the notification at 0 percent.
                            Message msg = new Message();
                            msg.what = 0;
                            msg.arg1 = app.getAppID();
                            msg.arg2 = 0;
                            handler1.sendMessage(msg);
                            ToastUtils.showToast(DownloadService.this, "开始下载...", app.getAppName());
                        }

                        @Override
                        public void onCancelled() {
                            ToastUtils.showToast(DownloadService.this, "下载等待时间过长,请重新下载!", app.getAppName());
                            // The partial APK is deleted and the app reset, so a retry starts
                            // clean.
                            AppPackageHelper.delApkFile(app.getAppID());
                            CzzApplication.manager.resetOne(app.getAppID());
                            sendBroadcast(in);
                            endDown();
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            send(2);
                            ToastUtils.showToast(DownloadService.this, "下载等待时间过长,请重新下载!", app.getAppName());
                            AppPackageHelper.delApkFile(app.getAppID());
                            CzzApplication.manager.resetOne(app.getAppID());
                            sendBroadcast(in);
                            endDown();
                        }

                        @Override
                        public void onLoading(long total, long current, boolean isUploading) {
                            Message msg = new Message();
                            msg.arg1 = app.getAppID();
                            msg.what = 1;
                            // The percentage is computed from the current byte count and
                            // app.getSize(), the app's recorded size, not the total passed to this
                            // callback.
                            msg.arg2 = CzzApp.getShowProcess(current, app.getSize());
                            handler1.sendMessage(msg);
                        }
                    });
            // Runs once per download() call, regardless of which callback fires later.
            PackageHelper.addCount(DownloadService.this, app.getAppID());
        }

        /**
         * Sends case 2 to handler1. The arg2 of 100 is not read by that case.
         */
        private void endDown() {
            Message msg = new Message();
            msg.arg1 = app.getAppID();
            msg.what = 2;
            msg.arg2 = 100;
            handler1.sendMessage(msg);
        }

        /**
         * Routes a toast request to handler2, keyed by the app id.
         */
        private void send(int what) {
            Message msg0 = new Message();
            msg0.what = what;
            msg0.arg1 = app.getAppID();
            handler2.sendMessage(msg0);
        }

    }

    /**
     * Reads the "appId" extra with -1 as the missing default, so an id of -1 never starts a
     * download.
     */
    private BroadcastReceiver downReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.DOWNLOAD_APP")) {
                Message msg = new Message();
                msg.what = 3;
                msg.arg1 = intent.getIntExtra("appId", -1);
                if (msg.arg1 != -1) {
                    handler2.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Case 3 looks up the app and starts its download on this handler's thread. Cases 1 and 2 show
     * the success and failure toasts.
     */
    private Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    CzzApp app1 = CzzApplication.manager.selectOneApp(msg.arg1);
                    ToastUtils.showToast(DownloadService.this, "下载成功!", app1.getAppName());
                    break;
                case 2:
                    CzzApp app2 = CzzApplication.manager.selectOneApp(msg.arg1);
                    ToastUtils.showToast(DownloadService.this, "下载等待时间过长,请重新下载!", app2.getAppName());
                    break;
                case 3:
                    CzzApp cur = CzzApplication.manager.selectOneApp(msg.arg1);
                    download(cur);
                    break;
            }
        }
    };

}
