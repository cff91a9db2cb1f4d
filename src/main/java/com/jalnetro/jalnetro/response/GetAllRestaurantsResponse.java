/*
 * Turns the server's restaurant list into RestaurantBean objects and collects them in
 * mRestaurants. An object reply gives its "message" text and passes its "restaurants" array to the
 * array parser. The array parser copies the fields of each restaurant, builds the payment-method
 * list from the capability flags, and hands discount messages and delivery prices to private
 * helpers. Each restaurant is parsed inside its own try, so one bad entry drops only that
 * restaurant. Callers read the results through getRestaurants and getMessage after a parse call.
 */
package com.jalnetro.jalnetro.response;

import android.content.res.Resources;
import android.util.Log;

import com.google.gson.Gson;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.DeliveryPriceBean;
import com.jalnetro.jalnetro.beans.DiscountMassageBean;
import com.jalnetro.jalnetro.beans.PaymentMethodBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllRestaurantsResponse extends ServerResponse {

	private final String TAG = "GetAllRestaurants";
	/**
	 * Used only to load the localized labels of the payment methods.
	 */
	private final Resources mResources;
	private ArrayList<RestaurantBean> mRestaurants;
	private String mMessage;
	
	public GetAllRestaurantsResponse(Resources resources) {
		mRestaurants = new ArrayList<RestaurantBean>();
		mResources = resources;
	}

	@Override
	public void parse(String body) {
		IWLogs.i(TAG, "Respond = String. JSONArray is expected, nothing to do. " + body);
	}
	
	@Override
	public void parse(JSONArray respond) {
		IWLogs.i(TAG, "Respond = JSONArray");
		// Each parse call appends to mRestaurants, so parsing two arrays gives one combined list.
		for (int i = 0; i < respond.length(); ++i) {
			try {
				RestaurantBean rest;
				JSONObject jsonRest = respond.getJSONObject(i);
				rest = new RestaurantBean();
				// Keys read with get* are required. A missing key throws JSONException, and the
				// catch below drops this restaurant. Optional keys are guarded with has/isNull
				// first.
				rest.setId(jsonRest.getLong("restaurantId"));
				if(jsonRest.has("umbrellaColor") && !jsonRest.isNull("umbrellaColor"))
					rest.setUmbrellaColor(jsonRest.getInt("umbrellaColor"));
				rest.setName(    jsonRest.getString("name"));
				rest.setAddress( jsonRest.getString("address"));
				rest.setPhone(   jsonRest.getString("phone"));
				rest.setLogoPath(jsonRest.getString("logoPath"));
				rest.setLatitude(jsonRest.getDouble("latitude"));
				rest.setLongitude(jsonRest.getDouble("longitude"));
				rest.setCurrency(jsonRest.getString("currency"));
				// The fee is compared in its string form, so a fee that reads as "null" leaves
				// both the fee and the free-delivery amount unset. Free delivery is only read when
				// a fee exists. A missing "deliveryFee" key throws and drops the restaurant.
				if(!jsonRest.getString("deliveryFee").equals("null")) {
					rest.setDeliveryFee((float)jsonRest.getDouble("deliveryFee"));
					if(jsonRest.has("freeDeliveryAmount") && !jsonRest.isNull("freeDeliveryAmount"))
						rest.setFreeDeliveryAmount(jsonRest.getDouble("freeDeliveryAmount"));
				}
				if(jsonRest.has("deliveryMinAmount") && !jsonRest.isNull("deliveryMinAmount")) {
					rest.setDeliveryMinAmount(jsonRest.getDouble("deliveryMinAmount"));
				}
				ArrayList<PaymentMethodBean> paymentsMethods = new ArrayList<PaymentMethodBean>();
				// Payment methods are added in cash, card, MobilePay order when allowed.
				if (jsonRest.getBoolean("canCashPayment")) {
					paymentsMethods.add(new PaymentMethodBean(mResources.getString(R.string.payment_method_cash), PaymentMethodBean.CASH_PAYMENT_METHOD_TYPE));
				    Log.d(getClass().toString(), "CASH PAYMENT");
				}
				if (jsonRest.getBoolean("canCardPayment")) {
					paymentsMethods.add(new PaymentMethodBean(mResources.getString(R.string.payment_method_card), PaymentMethodBean.CARD_PAYMENT_METHOD_TYPE));
					Log.d(getClass().toString(), "CARD PAYMENT");
				}
				// Unlike the cash and card flags, which are required, "canMobilePayPayment" may be
				// absent, and then MobilePay is not offered.
				if(jsonRest.has("canMobilePayPayment") && jsonRest.getBoolean("canMobilePayPayment")) {
					paymentsMethods.add(new PaymentMethodBean(mResources.getString(R.string.payment_method_mobilepay),
							PaymentMethodBean.MOBILEPAY_PAYMENT_METHOD_TYPE));
					Log.d(getClass().toString(), "MOBILEPAY PAYMENT");
				}
				if(hasField(jsonRest, "discountMessage")){
					parseDiscountMassage(rest, jsonRest.getJSONArray("discountMessage"));
				}
				rest.setPaymentMethodsList(paymentsMethods);
				rest.setCanDelivery(jsonRest.getBoolean("canDelivery"));
				rest.setCanTakeaway(jsonRest.getBoolean("canTakeaway"));
				rest.setTakeAwayTime(jsonRest.getInt("takeAwayTime"));
				rest.setDeliveryTime(jsonRest.getInt("deliveryTime"));
				Gson gson = new Gson();
				// Gson maps the "openTime" array onto OpenTime objects by field name. It goes
				// through the array's JSON text because Gson does not read org.json objects
				// directly.
				RestaurantBean.OpenTime[] schedules = gson.fromJson(jsonRest.getJSONArray("openTime").toString(), RestaurantBean.OpenTime[].class);
				rest.setOpenTime(schedules);
				if(hasField(jsonRest, "deliveryTimeFrom")){
					rest.setDeliveryTimeFrom(Util.parseTime(jsonRest.getString("deliveryTimeFrom")));
				}
				if(hasField(jsonRest, "deliveryTimeTo")){
					rest.setDeliveryTimeTo(Util.parseTime(jsonRest.getString("deliveryTimeTo")));
				}
				if(hasField(jsonRest, "deliveryPrices")){
					parseDeliveryPrices(rest, jsonRest.getJSONArray("deliveryPrices"));
				}
				
				// The bean is only added after every required field has been read, so a partly
				// filled restaurant never reaches the list.
				mRestaurants.add(rest);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends one DiscountMassageBean to the list the bean already holds for each array entry.
	 * optString gives the string form of each entry. A null or empty array adds nothing.
	 */
	private void parseDiscountMassage(RestaurantBean rest, JSONArray arr) throws JSONException{
		if(arr==null || arr.length() ==0) return;
		for (int i = 0; i < arr.length(); ++i) {
			String discountMassagesJSON = arr.optString(i);
			DiscountMassageBean discountMassages = new DiscountMassageBean();
			discountMassages.setDiscountMassage(discountMassagesJSON);
			rest.getDiscountMassages().add(discountMassages);
		}
	}

	/**
	 * Builds a DeliveryPriceBean from each entry's six required fields and appends it to the
	 * restaurant's list, then sorts that list by the beans' own ordering. A missing field throws
	 * JSONException up to parse(JSONArray), which then drops the whole restaurant.
	 */
	private void parseDeliveryPrices(RestaurantBean rest, JSONArray arr) throws JSONException{
		if(arr==null || arr.length() ==0) return;
		for (int i = 0; i < arr.length(); ++i) {
			// optJSONObject gives null for a non-object entry, and the first getLong then throws a
			// NullPointerException, which the caller's JSONException handler does not catch.
			JSONObject deliveryPriceJSON = arr.optJSONObject(i);
			DeliveryPriceBean deliveryPrice = new DeliveryPriceBean();
			deliveryPrice.setDeliveryPriceId(deliveryPriceJSON.getLong("deliveryPriceId"));
			deliveryPrice.setRestaurantId(deliveryPriceJSON.getLong("restaurantId"));
			deliveryPrice.setPrice((float) deliveryPriceJSON.getDouble("price"));
			deliveryPrice.setZipCode(deliveryPriceJSON.getString("zipCode"));
			deliveryPrice.setIsActive(deliveryPriceJSON.getBoolean("isActive"));
			deliveryPrice.setOrderBy(deliveryPriceJSON.getInt("orderBy"));
			rest.getDeliveryPrices().add(deliveryPrice);
		}
		Collections.sort(rest.getDeliveryPrices());
	}

	/**
	 * True only when the key exists and is not JSON null. For example, {"deliveryTimeFrom": null}
	 * gives false, so the field is skipped.
	 */
	private boolean hasField(JSONObject jsonRest, String fieldName){
		return (jsonRest.has(fieldName) && !jsonRest.isNull(fieldName));
	}
	
	@Override
	public void parse(JSONObject respond) {
		IWLogs.i(TAG, "Respond = JSONObject. JSONArray is expected, nothing to do." );
		try {
			// "message" is read before the array, so if it is missing, the exception also skips
			// the restaurants and the list stays as it was.
			mMessage = respond.getString("message");
			parse(respond.getJSONArray("restaurants"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	public ArrayList<RestaurantBean> getRestaurants() {
		return mRestaurants;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
}
