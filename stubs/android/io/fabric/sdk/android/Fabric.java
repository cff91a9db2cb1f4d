// Stand-in for Fabric's kit starter; there is no crash reporting here, so it starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
    }
}
