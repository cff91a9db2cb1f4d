/*
 * Reads a restaurant's zip codes from an array reply into a String array. String and object
 * replies are only logged.
 */
package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.ServerResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetRestaurantZipCodesByIdResponse extends ServerResponse {

	private final String TAG = "GetRestaurantZipCodesByIdResponse";
	private String[] zipCodes;

	public GetRestaurantZipCodesByIdResponse() {

	}

	@Override
	public void parse(String body) {
		IWLogs.i(TAG, "Respond = String. JSONObject is expected, nothing to do.");
	}

	@Override
	public void parse(JSONArray respond) {
		IWLogs.i(TAG, "Respond = jsonArray." + respond.toString());

		int length = respond.length();
		// The array is sized to the reply, so an empty reply gives a zero-length array. zipCodes
		// stays null until an array reply is parsed.
		zipCodes = new String[length];
		for (int i = 0; i < length; ++i) {
			// optString stores each entry in its string form, so numeric zip codes are kept as
			// text.
			zipCodes[i] = respond.optString(i);
		}
	}

	@Override
	public void parse(JSONObject respond) {
		IWLogs.i(TAG, "Respond = JSONObject. jsonArray is expected, nothing to do.");
	}

	public String[] getZipCodes() {
		return zipCodes;
	}
}
