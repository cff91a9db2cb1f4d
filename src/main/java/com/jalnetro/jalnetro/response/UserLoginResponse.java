/*
 * Reads the login reply into an auth token, name, address and phone that the getters return. Only
 * the object overload of parse reads them; the string overload logs at error level and the array
 * one only logs.
 */
package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.ServerResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginResponse extends ServerResponse{

    private final String TAG = "UserLoginResponse";
    private String mAuthToken;
    private String mAddress;
    private String mPhone;
    private String mName;

    @Override
    public void parse(String string) {
        IWLogs.e(TAG, string);
    }

    @Override
    public void parse(JSONArray jsonArray) {
        IWLogs.i(TAG, "Respond = JSONArray");
    }

    @Override
    public void parse(JSONObject jsonObject) {
        // the body holds the auth token, so it is not logged
        IWLogs.i(TAG, "Respond = JSONObject.");
        // All fields share one try, so the first missing key ends parsing and the fields after it
        // stay null, while any read before it stay set.
        try {
            setAuthToken(jsonObject.getString("Token"));
            // An empty name leaves mName as it was.
            if(!jsonObject.getString("name").isEmpty())
                mName = jsonObject.getString("name");
            mAddress = jsonObject.getString("address");
            mPhone = jsonObject.getString("phone");

        } catch (JSONException e){
            e.printStackTrace();
        }
    }


    public String getAuthToken() {
        return mAuthToken;
    }

    public void setAuthToken(String mAuthToken) {
        this.mAuthToken = mAuthToken;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getName() {
        return mName;
    }
}
