/*
 * Receives broadcasts for the Cordova GCM receiver, but first initializes SyravexClassLoader and
 * passes control to the parent only when SmaliTemplateHelper.verifyReceiver accepts the call.
 */
package com.syravex.seclib;

import android.content.Context;
import android.content.Intent;

import com.syravex.SyravexClassLoader;
import com.syravex.SmaliTemplateHelper;
import com.plugin.gcm.CordovaGCMBroadcastReceiver;

public class SyravexCordovaGCMBroadcastReceiver extends CordovaGCMBroadcastReceiver {

    static {
        // The static block runs once when the class loads; onReceive calls init again with the
        // Context, which only exists at delivery time.
        SyravexClassLoader.init();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SyravexClassLoader.init(context);
        // When verifyReceiver returns false, the broadcast is dropped here and the parent receiver
        // never sees it.
        if (!SmaliTemplateHelper.verifyReceiver(this, context, intent)) {
            return;
        }
        super.onReceive(context, intent);
    }
}
