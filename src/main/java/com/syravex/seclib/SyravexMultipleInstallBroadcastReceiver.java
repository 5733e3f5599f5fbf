/*
 * Receives AppsFlyer multiple-install broadcasts, but first initializes SyravexClassLoader and
 * forwards to the parent only when SmaliTemplateHelper.verifyReceiver accepts the call.
 */
package com.syravex.seclib;

import android.content.Context;
import android.content.Intent;

import com.appsflyer.MultipleInstallBroadcastReceiver;
import com.syravex.SyravexClassLoader;
import com.syravex.SmaliTemplateHelper;

public class SyravexMultipleInstallBroadcastReceiver extends MultipleInstallBroadcastReceiver {

    static {
        SyravexClassLoader.init();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SyravexClassLoader.init(context);
        // When verification returns false, the method returns without calling super, so the
        // AppsFlyer receiver never handles that intent.
        if (!SmaliTemplateHelper.verifyReceiver(this, context, intent)) {
            return;
        }
        super.onReceive(context, intent);
    }
}
