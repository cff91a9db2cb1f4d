/*
 * Reads the server's reply to an order request, using only a JSON object reply, from which it
 * takes the error text and a boolean result. String and array replies are only logged.
 */
package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.ServerResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateOrderResponse extends ServerResponse {

	private final String TAG = "CreateOrderResponse";
	private boolean mResult;
	
	public CreateOrderResponse() { }
	
	
	@Override
	public void parse(String body) {
		IWLogs.e(TAG, body);
	}
	
	@Override
	public void parse(JSONArray respond) {
		IWLogs.i(TAG, "Respond = JSONArray");
	}
	
	@Override
	public void parse(JSONObject respond) {
		IWLogs.i(TAG, "Respond = JSONObject." + respond.toString());
		try {
			setErrorString(respond.getString("error"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// This is a separate try so that a missing "error" key does not stop "result" from being
		// read. If "result" is missing or not a boolean, mResult keeps its default of false.
		try {
			mResult = respond.getBoolean("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isResultIsOK() {
		return mResult;
	}
	
}
