/*
 * Base for parsed server replies: build keeps the raw text and passes it to the parse overload
 * that matches its shape, and subclasses fill their own fields from it and may set an error string
 * that hasError then reports.
 */
package com.jalnetro.jalnetro.other;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerResponse {
    private String mRespond;
    private String mErrorString;

    public String getErrorString() {
        return mErrorString;
    }

    public void setErrorString(String errorString) {
        mErrorString = errorString;
    }

    public boolean hasError() {
        return (mErrorString != null);
    }

    /**
     * Returns null rather than this when the body is null, which IWaiterRequest treats as a
     * connection failure. Text is tried as a JSON array, then a JSON object, then passed raw:
     * "[1]" goes to parse(JSONArray), "{}" to parse(JSONObject) and "OK" to parse(String).
     */
    public ServerResponse build(String respond) {
        if (respond != null) {
            mRespond = respond;
            transferStringToParse(respond);
        }
        else {
            return null;
        }
        return this;
    }

    public String getRespondString() {
        return mRespond;
    }

    public abstract void parse(JSONArray respond);
    public abstract void parse(JSONObject respond);
    public abstract void parse(String respond);

    private void transferStringToParse(String stringToParse) {
        try {
            JSONArray arr=new JSONArray(stringToParse);
            parse(arr);
            IWLogs.i("SERVER RESPOND", "JSONArray DETECTED");
        }
        catch (JSONException jEx) {
            try {
                JSONObject obj = new JSONObject(stringToParse);
                parse(obj);
                IWLogs.i("SERVER RESPOND", "JSONObject DETECTED");
            } catch (JSONException jEx1) {
                parse(stringToParse);
                return;
            }
        }
    }
}
