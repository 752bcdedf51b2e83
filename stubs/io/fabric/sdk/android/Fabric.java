// Stand-in for io.fabric.sdk.android.Fabric (Fabric is not served by any registry here): starting
// kits is a no-op, so the app runs without crash reporting.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric sInstance = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        return sInstance;
    }
}
