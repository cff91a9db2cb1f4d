/*
 * Reads the reply to a credit-card update, passing the server's error text to the base class and
 * keeping the result flag that isResultIsOK returns; only the object overload of parse reads
 * anything.
 */
package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.ServerResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCreditCardResponse extends ServerResponse {

    private final String TAG = "UpdateCreditCardResponse";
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

        // Kept apart from the error read so each key is tried on its own; without a result key the
        // flag stays false.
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
