/*
 * Logs debug lines under a fixed tag only when BaseMainActivity.EnableLog is true.
 */
package com.example.iaplibfforunity;

import android.util.Log;

public class AndroidLogUtil {

    public static final String LOG_TAG = "IAP_Android";

    public static void Log(String msg){
        if(BaseMainActivity.EnableLog)
            Log.d(LOG_TAG, msg);
    }
}
