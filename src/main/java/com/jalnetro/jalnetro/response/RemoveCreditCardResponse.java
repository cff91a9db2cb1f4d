/*
 * Reads the reply to a request that removes a credit card: the server's error text goes to the
 * base class through setErrorString, and the result flag is kept for isResultIsOK.
 */
package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.ServerResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoveCreditCardResponse extends ServerResponse {

    private final String TAG = "RemoveCreditCardResponse";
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
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A separate try, so a missing error key does not stop the result from being read; a
        // missing result leaves false.
        try {
            mResult = jsonObject.getBoolean("result");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public boolean isResultIsOK() {
        return mResult;
    }
}
