// Stand-in for the app-protection layer (not rebuilt): every check passes and the Uri passes unchanged.
package com.syravex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SmaliTemplateHelper {

    public static boolean verifyReceiver(BroadcastReceiver receiver, Context context, Intent intent) {
        return true;
    }

    public static void verifyComponentAllowed() {
    }

    public static Uri unensureProviderHost(Uri uri) {
        return uri;
    }
}
