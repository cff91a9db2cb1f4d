/*
 * Reads the saved-card lookup reply from a JSON object, using the "error" text to decide whether a
 * card exists. When one does, it stores the masked number and expiry date in a CreditCardBean.
 * String and array replies are only logged.
 */
package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.beans.CreditCardBean;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.ServerResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCreditCardResponse extends ServerResponse {

	private final String TAG = "GetCreditCard";
	private boolean mIsCardFound;
	private CreditCardBean mCreditCard;

	public GetCreditCardResponse() {
		
	}
	
	@Override
	public void parse(String respond) {
		IWLogs.i(TAG, "Respond = String. JSONObject is expected, nothing to do.");
	}

	@Override
	public void parse(JSONArray respond) {
		IWLogs.i(TAG, "Respond = jsonArray. JSONObject is expected, nothing to do.");
	}

	@Override
	public void parse(JSONObject respond) {
		IWLogs.i(TAG, "Respond = JSONObject." + respond.toString());
		try {
			// Only this exact error text means "no card". Any other value counts as found and
			// needs "maskedNumber" and "expDate". A missing key throws and leaves mIsCardFound
			// false, though mCreditCard may already be created.
			if (respond.getString("error").equals("No credit card was found")) {
				mIsCardFound = false;
			} else {
				mCreditCard = new CreditCardBean();
				mCreditCard.setMaskedCard(respond.getString("maskedNumber"));
				mCreditCard.setExpDate(respond.getString("expDate"));
				mIsCardFound = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public CreditCardBean getCreditCard() {
		return mCreditCard;
	}
	
	public boolean isCardFound() {
		return mIsCardFound;
	}
}
