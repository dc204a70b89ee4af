/*
 * Limits how many verification codes of each kind (0 register, 1 forget, 2 bind) can be requested
 * within a 12-hour window, using counters in the "preference_info" preferences. InteractHepler's
 * save*Code methods increment those same *_code_count keys, while the window start is kept only
 * here, under the *_code_date keys. A check that finds the window has expired starts a new window
 * from now and resets the count to zero.
 */
package com.brivotra.beijingserv.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.sdk.platformtools.Log;

public class CodeCountHelper {
    public boolean isCountExceed(Context ctx, int type){
        boolean res = false;
        SharedPreferences userPreference = ctx.getSharedPreferences("preference_info", Context.MODE_PRIVATE);
        long lastTime = 0;
        int currCount = 0;
        switch(type){
        case 0:
            // A missing date reads as 0, so the first check for a type always falls into the
            // expired branch and starts a fresh window.
            lastTime = userPreference.getLong("register_code_date", 0L);
            currCount = userPreference.getInt("register_code_count", 0);
        break;
        
        case 1:
            lastTime = userPreference.getLong("forget_code_date", 0L);
            currCount = userPreference.getInt("forget_code_count", 0);
        break;
        
        case 2:
            lastTime = userPreference.getLong("bind_code_date", 0L);
            currCount = userPreference.getInt("bind_code_count", 0);
        break;
        }
        Log.i("yyy", "count = "+currCount);
        long nTime = System.currentTimeMillis();
        // The window is 12 * 60 * 60 * 1000 = 43,200,000 ms. Within it the limit is exceeded only
        // once the count reaches 6 or more (count > 5).
        if(nTime - lastTime < 12*60*60*1000){
            if(currCount > 5){
                res = true;
            }else{
                res = false;
            }
        }else{
            // After a reset the result stays false even if the old count was high. An unknown type
            // matches no case, so an empty edit is committed and false is returned.
            SharedPreferences.Editor spe = userPreference.edit();
            switch(type){
            case 0:
                spe.putLong("register_code_date", nTime);
                spe.putInt("register_code_count", 0);
                break;
                
            case 1:
                spe.putLong("forget_code_date", nTime);
                spe.putInt("forget_code_count", 0);
                break;
                
            case 2:
                spe.putLong("bind_code_date", nTime);
                spe.putInt("bind_code_count", 0);
            break;
             }
            spe.commit();
        }
        return res;
    }
}
