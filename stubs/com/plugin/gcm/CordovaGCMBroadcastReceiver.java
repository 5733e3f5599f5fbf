// Stand-in for PushPlugin's GCM receiver (the push service is not rebuilt): logs the message it receives.
package com.plugin.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CordovaGCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GCM", "push message " + intent.getAction() + " " + intent.getExtras());
    }
}
