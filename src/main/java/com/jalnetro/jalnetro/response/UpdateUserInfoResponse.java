/*
 * Reads the reply to a user-info update, handing the error text to the base class and storing the
 * result flag for isResultIsOK; the string and array overloads only log.
 */
package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.ServerResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserInfoResponse extends ServerResponse{
    private final String TAG = "UpdateUserInfoResponse";
    private boolean mResult;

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
        IWLogs.i(TAG, "Respond = JSONObject." + jsonObject.toString());

        try {
            setErrorString(jsonObject.getString("error"));
        } catch (JSONException e){
            e.printStackTrace();
        }

        // Its own try block, so a missing error key still lets the result be read; if result is
        // missing too, the flag stays false.
        try {
            mResult = jsonObject.getBoolean("result");
        } catch (JSONException e){
            e.printStackTrace();
        }

    }

    public boolean isResultIsOK() {
        return mResult;
    }
}
