/*
 * Reads the server's answer on whether the app must be updated, keeping the needUpdate and
 * forceUpdate flags both in a NeedUpdateBeen and in two boolean fields that the getters return.
 * Only the object overload of parse reads them; the other two only log.
 */
package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.beans.NeedUpdateBeen;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.ServerResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeedUpdateResponse extends ServerResponse{

    private static final String TAG = "NeedUpdateResponse";
    private NeedUpdateBeen mNeedUpdateBeen;
    private boolean mNeedUpdate;
    private boolean mNeedForceUpdate;

    public NeedUpdateBeen getNeedUpdateBeen() {
        return mNeedUpdateBeen;
    }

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
            // The bean is created before the reads, so a missing key leaves it with only the flags
            // read so far, and the boolean fields not reached stay false.
            mNeedUpdateBeen = new NeedUpdateBeen();

            mNeedUpdateBeen.setNeedUpdate(jsonObject.getBoolean("needUpdate"));
            mNeedUpdate = jsonObject.getBoolean("needUpdate");

            mNeedUpdateBeen.setForceUpdate(jsonObject.getBoolean("forceUpdate"));
            mNeedForceUpdate = jsonObject.getBoolean("forceUpdate");

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public boolean isNeedUpdate() {
        return mNeedUpdate;
    }

    public boolean isNeedForceUpdate() {
        return mNeedForceUpdate;
    }
}
