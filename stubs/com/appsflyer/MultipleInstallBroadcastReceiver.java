// Stand-in for the AppsFlyer SDK's install-referrer receiver (a service, not rebuilt): logs the referrer.
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MultipleInstallBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(AppsFlyerLib.TAG, "install referrer " + intent.getStringExtra("referrer"));
    }
}
