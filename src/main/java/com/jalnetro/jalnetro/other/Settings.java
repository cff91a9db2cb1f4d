/*
 * Keeps Google Cloud Messaging registration state in its own "settings" preferences file: the
 * registration ID, the app version it was obtained under, and whether it has been sent to the
 * server. Every setter uses commit, so the write is done when the call returns.
 * ProfileUtils.deleteUserData clears a different file and leaves this state as it is.
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
    private static final String GCM_REGISTRATION_ID = "gcm_registration_id";
    private static final String GCM_REGISTRATION_APP_VERSION = "gcm_registration_app_version";
    private static final String GCM_REGISTRATION_ID_SENDED = "gcm_registration_id_sended";
    private final SharedPreferences mPrefs;

    public static final String GOOGLE_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public Settings(Context context) {
        mPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public void setGCMRegistrationID(String registrationID) {
        mPrefs.edit().putString(GCM_REGISTRATION_ID, registrationID).commit();
    }

    public String getGCMRegistrationID() {
        return mPrefs.getString(GCM_REGISTRATION_ID, "");
    }

    public void setGCMRegistrationAppVersion(int registrationAppVersion) {
        mPrefs.edit().putInt(GCM_REGISTRATION_APP_VERSION, registrationAppVersion).commit();
    }

    public int getGCMRegistrationAppVersion() {
        // -1 means no version has ever been stored.
        return mPrefs.getInt(GCM_REGISTRATION_APP_VERSION, -1);
    }

    public boolean isGCMRegistrationIDSended() {
        return mPrefs.getBoolean(GCM_REGISTRATION_ID_SENDED, false);
    }

    /**
     * Returns the result of commit, which is true when the value reached storage.
     */
    public boolean setGCMRegistrationIDSended(boolean sended) {
        return mPrefs.edit().putBoolean(GCM_REGISTRATION_ID_SENDED, sended).commit();
    }

    public void clear() {
        mPrefs.edit().clear().commit();
    }
}
