/*
 * Runs GCM registration on the IntentService worker thread: each start builds a fresh GCMHelper
 * and calls register.
 */
package com.jalnetro.jalnetro.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.jalnetro.jalnetro.other.IWLogs;

/**
 * This {@code IntentService} does the actual handling of the GCM registration.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs off the main thread, so the blocking token request inside register does not
        // stall the UI.
        GCMHelper gcmHelper = new GCMHelper(this);
        IWLogs.d(TAG, "Run GCM registration");
        gcmHelper.register();
    }
}
