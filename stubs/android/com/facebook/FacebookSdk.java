// Stand-in for the Facebook SDK's entry point; there is no Facebook here, so there is nothing to start.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
