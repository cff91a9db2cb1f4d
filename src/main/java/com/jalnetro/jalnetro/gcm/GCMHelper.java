package com.jalnetro.jalnetro.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.Settings;

/**
 * Keeps the device's GCM registration in Settings and starts a new registration when none is
 * usable for the installed app version.
 */
public class GCMHelper {
	
	/**
	 * Get a reference to the activity's context.
	 */
	private final Context mContext;
	
	private final Settings mSettings;
	
	private final static String TAG = "GCMHelper";
	
	/**
	 * Constructor.
	 */
	public GCMHelper(Context context) {
		this.mContext = context;
		// Settings is built from the same context, so registration state is read and written
		// through it.
		mSettings = new Settings(mContext);
	}
	
	// gcm check registration ///////////////////////////////////////////////////////////////////////
	
	/**
	 * Check if we are already registered at GCM, i.e. have a valid registrationID.
	 * If not, then start the RegistrationIntentService to register again.
	 */
	public void checkGCMRegistration() {
		String registrationID = getRegistrationId();
		if (TextUtils.isEmpty(registrationID)) {
			// The sent flag is cleared before re-registering, so a new ID counts as not yet sent.
			mSettings.setGCMRegistrationIDSended(false);
			Intent intent = new Intent(mContext, RegistrationIntentService.class);
			// Registration runs in RegistrationIntentService rather than on the caller's thread.
			mContext.startService(intent);
		}
	}
	
	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId() {
		String registrationId = mSettings.getGCMRegistrationID();
		// A null and an empty stored ID are both treated as no registration.
		if (registrationId == null || registrationId.isEmpty()) {
			IWLogs.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = mSettings.getGCMRegistrationAppVersion();
		int currentVersion = getAppVersion();
		// A stored ID from another version code is reported as missing, so an app update forces a
		// new registration.
		if (registeredVersion != currentVersion) {
			IWLogs.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private int getAppVersion() {
		// Stays 0 if the package lookup fails, which then will not match a stored version other
		// than 0.
		int versionCode = 0;
		try {
			PackageInfo packageInfo =
					mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			e.printStackTrace();
		}
		return versionCode;
	}
	
	// register /////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Registers the device for the Android version of the GCM.
	 */
	public void register() {
		try {
			InstanceID instanceID = InstanceID.getInstance(mContext);
			// The token is fetched over the network, so this must not be called on the main
			// thread.
			String registrationID = instanceID.getToken(Settings.GOOGLE_SENDER_ID, "GCM", null);
			
			IWLogs.i(TAG, "Device registered in GCM");
			
			// Save the registration id to Settings, with the version it was made for.
			mSettings.setGCMRegistrationID(registrationID);	
			mSettings.setGCMRegistrationAppVersion(getAppVersion());
			
			// This call has no effect, because storeRegistrationId has an empty body.
			storeRegistrationId(registrationID);
			
		} catch (Exception ex) {
			// If there is an error, don't just keep trying to register.
			IWLogs.e(TAG, "Could register GCM: " + ex.getMessage());
		}
	}
	
	/**
	 * Does nothing; the registration ID is already kept in {@code Settings}.
	 * 
	 * @param regId Registration ID in GCM service.
	 */
	private void storeRegistrationId(String regId) {
	}
	
}
