/*
 * True when the running SDK level is at least sdk; for example, 26 on a level-30 device gives
 * true.
 */
package app.util;

import android.os.Build;

public abstract class AndroidVersion {
    public static boolean isAtLeastSdk(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }
}
