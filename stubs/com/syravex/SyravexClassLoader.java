// Stand-in for the app-protection layer (not rebuilt): it lets the wrapped components run.
package com.syravex;

import android.content.Context;

public class SyravexClassLoader {

    public static void init() {
    }

    public static void init(Context context) {
    }
}
