/*
 * Stores the signed-in user's profile, login token and saved card number in a private preferences
 * file and reads them back with defaults. Empty or null values are written as the text "null", and
 * most getters return "null" for a missing key, so callers test for that string rather than Java
 * null; email alone defaults to an empty string. IWaiterRequest reads the token from here to
 * decide whether to send Authorization-Token.
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalnetro.jalnetro.response.UserLoginResponse;

public class ProfileUtils {

    public static String PROFILE_SHARED_PREFERENCE_NAME = "profile_settings";
    public static final String PROFILE_NAME_KEY = "name";
    public static final String PROFILE_EMAIL_KEY = "email";
    public static final String PROFILE_ADDRESS_KEY = "address";
    public static final String PROFILE_PHONE_KEY = "phone";
    private static final String PROFILE_POSTCODE_KEY = "postcode";
    public static final String PROFILE_IWAITER_TOKEN_KEY = "IWaiterToken";
    public static final String PROFILE_IWAITER_CC_NUMBER_KEY = "IWaiterCreditCardNumber";


    private static SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences(PROFILE_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getProfileName(Context ctx) {
        return getSharedPreferences(ctx).getString(PROFILE_NAME_KEY, "null");
    }

    public static String getProfileEmail(Context ctx) {
        return getSharedPreferences(ctx).getString(PROFILE_EMAIL_KEY, "");
    }

    public static String getProfileAddress(Context ctx) {
        return getSharedPreferences(ctx).getString(PROFILE_ADDRESS_KEY, "null");
    }

    public static String getProfilePhone(Context ctx) {
        return getSharedPreferences(ctx).getString(PROFILE_PHONE_KEY, "null");
    }

    public static String getProfilePostcode(Context ctx) {
        return getSharedPreferences(ctx).getString(PROFILE_POSTCODE_KEY, "null");
    }

    public static String getProfileIWaiterToken(Context ctx) {
        return getSharedPreferences(ctx).getString(PROFILE_IWAITER_TOKEN_KEY, "null");
    }

    public static String getProfileIWaiterCCNumber(Context ctx) {
        return getSharedPreferences(ctx).getString(PROFILE_IWAITER_CC_NUMBER_KEY, "null");
    }

    /**
     * Saves the result of a login. The token is stored without the "null" substitution, so a null
     * token removes the key and the getter then falls back to "null". The postcode is reset to
     * "null" since the login response carries none, and the stored email is left unchanged when
     * null is passed.
     */
    public static void saveUserByUserLoginResponse(Context ctx, UserLoginResponse serverResponse, String email) {
        SharedPreferences.Editor ed = getSharedPreferences(ctx).edit();
        ed.putString(PROFILE_IWAITER_TOKEN_KEY, serverResponse.getAuthToken());
        if (email != null)
            ed.putString(PROFILE_EMAIL_KEY, email);
        IWLogs.d(ctx.toString(), serverResponse.getName() + " " + serverResponse.getAddress() + " " +  serverResponse.getPhone());

        ed.putString(PROFILE_NAME_KEY, getFormattedString(serverResponse.getName()));
        ed.putString(PROFILE_ADDRESS_KEY, getFormattedString(serverResponse.getAddress()));
        ed.putString(PROFILE_PHONE_KEY, getFormattedString(serverResponse.getPhone()));
        ed.putString(PROFILE_POSTCODE_KEY, "null");

        // apply writes to disk in the background; the single-field savers below use commit, which
        // blocks until the write finishes.
        ed.apply();
    }

    public static void saveUser(Context ctx, String name, String address, String phone, String postcode) {
        SharedPreferences.Editor ed = getSharedPreferences(ctx).edit();

        ed.putString(PROFILE_NAME_KEY, getFormattedString(name));
        ed.putString(PROFILE_ADDRESS_KEY, getFormattedString(address));
        ed.putString(PROFILE_PHONE_KEY, getFormattedString(phone));
        ed.putString(PROFILE_POSTCODE_KEY, getFormattedString(postcode));

        ed.apply();
    }

    public static void saveProfilePhone(Context ctx, String phone){
        getSharedPreferences(ctx).edit().putString(PROFILE_PHONE_KEY, getFormattedString(phone)).commit();
    }

    public static void saveProfileName(Context ctx, String name){
        getSharedPreferences(ctx).edit().putString(PROFILE_NAME_KEY, getFormattedString(name)).commit();
    }

    public static void saveProfileAddress(Context ctx, String address){
        getSharedPreferences(ctx).edit().putString(PROFILE_ADDRESS_KEY, getFormattedString(address)).commit();
    }

    public static void saveProfilePostcode(Context ctx, String postcode){
        getSharedPreferences(ctx).edit().putString(PROFILE_POSTCODE_KEY, getFormattedString(postcode)).commit();
    }

    public static void saveCreditCardToPreferences(Context ctx, String cardNumber) {
        SharedPreferences.Editor ed = getSharedPreferences(ctx).edit();
        ed.putString(PROFILE_IWAITER_CC_NUMBER_KEY, getFormattedString(cardNumber));
        ed.apply();
    }

    /**
     * Only a real number counts: an empty value and the "null" sentinel both mean no card is
     * saved.
     */
    public static boolean isCardSaved(Context ctx) {
        String cardNumber = getProfileIWaiterCCNumber(ctx);
        if (!TextUtils.isEmpty(cardNumber) && !cardNumber.equals("null"))
            return true;
        else
            return false;
    }

    /**
     * Clears every key in the profile file, including the token, so later requests go out without
     * Authorization-Token.
     */
    public static void deleteUserData(Context ctx) {
        SharedPreferences.Editor ed = getSharedPreferences(ctx).edit();
        ed.clear();
        ed.apply();
    }


    /**
     * Maps null and "" to "null", so the sentinel is stored instead of empty text.
     */
    private static String getFormattedString(String string) {
        return TextUtils.isEmpty(string) ? "null" : string;
    }
}
