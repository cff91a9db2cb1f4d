/*
 * Runs one server call per instance off the main thread: the constructor stores an action ID, the
 * parameters and the fragment or activity to notify, and makeRequest starts a ServerRequest task.
 * The task shows the progress bar, then doInBackground picks the endpoint and GET or POST by
 * action ID, retries failed calls and hands the body to a ServerResponse subclass that parses it.
 * Every call carries the same headers, including a token derived from today's GMT date and the
 * stored login token when one exists. Back on the main thread, a parsed response goes to the
 * fragment's listener if a fragment was given, otherwise to the activity's; a null result opens
 * the no-connection dialog instead.
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.jalnetro.jalnetro.BuildConfig;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.listeners.OnServerResponseReceivedListener;
import com.jalnetro.jalnetro.response.CreateOrderResponse;
import com.jalnetro.jalnetro.response.GetAllRestaurantsResponse;
import com.jalnetro.jalnetro.response.GetCreditCardResponse;
import com.jalnetro.jalnetro.response.GetFavoritesResponse;
import com.jalnetro.jalnetro.response.GetMenuResponse;
import com.jalnetro.jalnetro.response.GetRestaurantZipCodesByIdResponse;
import com.jalnetro.jalnetro.response.GetVisitorOrdersResponse;
import com.jalnetro.jalnetro.response.NeedUpdateResponse;
import com.jalnetro.jalnetro.response.RemoveCreditCardResponse;
import com.jalnetro.jalnetro.response.UpdateCreditCardResponse;
import com.jalnetro.jalnetro.response.UpdateUserInfoResponse;
import com.jalnetro.jalnetro.response.UserLoginResponse;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class  IWaiterRequest{
    private String TAG = "IWaiterRequest";

    /**
     * Action IDs read by the switch in doInBackground; each maps to one endpoint, one HTTP method
     * and one response parser. ID_GET_WAITER posts to Order/Create and, like order payment, is
     * parsed as a CreateOrderResponse.
     */
    public final static int ID_GET_ALL_RESTAURANTS = 0;
    public final static int ID_GET_MENU = 1;
    public final static int ID_GET_VISITOR_ORDERS = 2;
    public final static int ID_USER_LOGIN = 3;
    public final static int ID_CREATE_ORDER_AND_PAY_BILL = 4;
    public final static int ID_UPDATE_CREDIT_CARD = 5;
    public final static int ID_GET_CREDIT_CARD = 6;
    public final static int ID_GET_WAITER = 7;
    public final static int ID_UPDATE_USER_INFO = 8;
    public final static int ID_GET_FAVORITE_MENU_ITEM = 9;
    public final static int ID_GET_RESTAURANT_ZIP_CODES_BY_ID = 10;
    public final static int ID_GET_NEED_UPDATE = 11;
    /**
     * Parsed by NeedUpdateResponse, the same class used for the version check.
     */
    public final static int ID_UPDATE_BUNDLE_ID = 12;
    public final static int ID_REMOVE_CREDIT_CARD = 13;

    /**
     * Both limits are in milliseconds and apply to each attempt, so one attempt can wait 15 s to
     * connect and then up to 15 s between data packets.
     */
    private final int mConnectionTimeout = 15000;
    private final int mResponseTimeout = 15000;

 /**
  * Mutable static base URL shared by every request; setServerStartPoint replaces it and isLive
  * compares against it.
  */
 public static String SERVER_START_POINT = "https://api.ordering-service.example/api/";


    private Fragment mFragment;
    private Context mContext;
    private Map<String, Object> params;
    private int actionId;
    /**
     * Set in makeRequest and onPostExecute only to log how long the request took.
     */
    private long mStartRequest, mFinishRequest;
    // The base URL is taken when the request is made, so a later server switch does not redirect it.
    private final String mServerStartPoint = SERVER_START_POINT;

    /**
     * fragment may be null, and then the response goes to context, which must implement
     * OnServerResponseReceivedListener. A non-null context must be a MainActivity, because the
     * task casts it to show and hide the progress bar.
     */
    public IWaiterRequest(int actionId, Map<String, Object> params, Fragment fragment, Context context) {
        this.mFragment = fragment;
        this.mContext = context;
        this.actionId = actionId;
        this.params = params;
    }

    /**
     * True only while the base URL contains the default host, so any other address set through
     * setServerStartPoint counts as not live.
     */
    public static boolean isLive() {
        return SERVER_START_POINT.contains("api.ordering-service.example");
    }

    /**
     * Each call creates a new AsyncTask, because one AsyncTask instance can run only once;
     * mStartRequest is reset for the timing log.
     */
    public void makeRequest() {
        mStartRequest = System.currentTimeMillis();
        ServerRequest request = new ServerRequest();
        request.execute();
    }


    /**
     * Performs one blocking GET with a fresh client and returns the body as text, or null when the
     * call throws or the response has no entity. The HTTP status is not checked, so the body of an
     * error status is returned like any other.
     */
    private String requestGet(String currentServerUrl) {
        IWLogs.i("Request", "Message to server = " +  currentServerUrl);

        String output = null;
        try{
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, mConnectionTimeout);
            HttpConnectionParams.setSoTimeout(httpParams, mResponseTimeout);

            HttpClient client = new DefaultHttpClient(httpParams);
            HttpGet request = new HttpGet(currentServerUrl);
            setGetHeaders(request);
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();

            if (entity != null){
                 output = EntityUtils.toString(entity);
                IWLogs.i(TAG, "Message from server = " + output);
            }
        } catch (Exception e) {
            e.printStackTrace();
            output = null;
        }
        return output;
    }


    /**
     * Works like requestGet but sends stringMessage as a UTF-8 JSON body. Only
     * ClientProtocolException and IOException are caught here; any other exception reaches the
     * catch in doInBackground, which also ends with a null response.
     */
    @Nullable
    private String requestPost(String currentServerUrl, String stringMessage) {
        String result = null;
        IWLogs.i("Request", "Message to server = " + stringMessage);
        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, mConnectionTimeout);
            HttpConnectionParams.setSoTimeout(httpParams, mResponseTimeout);
            HttpClient client = new DefaultHttpClient(httpParams);

            HttpPost request = new HttpPost(currentServerUrl);
            StringEntity se = new StringEntity(stringMessage, "UTF-8");
            se.setContentType("application/json; charset=utf-8");

            request.setEntity(se);
            setPostHeaders(request);
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();

            if (entity != null){
                result = EntityUtils.toString(entity);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the Security-Token header: the MD5 of today's date in GMT as dd/MM/yyyy, written as
     * 32 lowercase hex digits. The value changes at midnight GMT whatever the device's time zone,
     * so client and server must agree on the GMT day.
     */
    public static String getSecurityToken() {
        StringBuilder sb2;
        try {
            SimpleDateFormat dateFormatUtc = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            dateFormatUtc.setTimeZone(TimeZone.getTimeZone("GMT"));
            String key = dateFormatUtc.format(new Date());
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The date text is only ASCII digits and slashes, so the default charset used by
            // getBytes gives the same bytes on any device.
            md.update(key.getBytes());
            byte byteData[] = md.digest();
            sb2 = new StringBuilder();
            for (byte aByteData : byteData) {
                // Masking with 0xff keeps each byte unsigned, so -1 becomes 255 and prints as ff,
                // and every byte yields exactly two digits.
                sb2.append(String.format("%02x", aByteData & 0xff));
            }
            IWLogs.i("IWaiterRequest", "UTC Date = " + dateFormatUtc.format(new Date()));
            IWLogs.i("IWaiterRequest", "md5(SecurityCode) = " + sb2.toString());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // This text is then sent as the header value in place of a hash.
            return "getSecurityCode() error";
        }
        return sb2.toString();
    }



    /**
     * Both header setters send the same set of fields; the POST version adds Content-Type.
     */
    private void setGetHeaders(HttpGet request) {
        request.setHeader("Security-Token", getSecurityToken());
        request.setHeader(LOCALE_HEADER_FIELD_NAME, Locale.getDefault().getLanguage());
        request.setHeader(VERSION_HEADER_FIELD_NAME, BuildConfig.VERSION_NAME);
        request.setHeader(BUILD_HEADER_FIELD_NAME, Integer.toString(BuildConfig.VERSION_CODE));
        request.setHeader(PLATFORM_HEADER_FIELD_NAME, "Android " + Build.VERSION.RELEASE);
        request.setHeader(API_VERSION_HEADER_FIELD_NAME, API_VERSION);
        // "null" is the stored default when no login token exists, so requests made while signed
        // out omit Authorization-Token.
        if (!ProfileUtils.getProfileIWaiterToken(mContext).equals("null"))
            request.setHeader("Authorization-Token", ProfileUtils.getProfileIWaiterToken(mContext));
    }

    private void setPostHeaders(HttpPost request) {
        request.setHeader("Security-Token", getSecurityToken());
        request.setHeader("Content-Type", "application/json; charset=utf-8");
        request.setHeader(LOCALE_HEADER_FIELD_NAME, Locale.getDefault().getLanguage());
        request.setHeader(VERSION_HEADER_FIELD_NAME, BuildConfig.VERSION_NAME);
        request.setHeader(BUILD_HEADER_FIELD_NAME, Integer.toString(BuildConfig.VERSION_CODE));
        request.setHeader(PLATFORM_HEADER_FIELD_NAME, "Android " + Build.VERSION.RELEASE);
        request.setHeader(API_VERSION_HEADER_FIELD_NAME, API_VERSION);
        if (!ProfileUtils.getProfileIWaiterToken(mContext).equals("null"))
            request.setHeader("Authorization-Token", ProfileUtils.getProfileIWaiterToken(mContext));
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread,
     * so every network call happens off the UI thread.
     */
    public class ServerRequest extends AsyncTask<Void, Void, ServerResponse> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mContext != null)
                ((MainActivity) mContext).showProgressBar();
        }

        /**
         * Tries the GET up to MAX_FAILED_REQUESTS times, pausing one second before each retry, and
         * stops early on a non-null body or when the task is cancelled. If every attempt fails
         * that is 4 attempts and 3 pauses, and the last null is returned.
         */
        protected String makeGet(String address) {
            int failed_count = 0;
            String res;
            do {
                if (failed_count != 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                res = requestGet(address);
                failed_count++;
            } while (res == null && failed_count < MAX_FAILED_REQUESTS && isCancelled() == false);
            return res;
        }

        /**
         * Same retry loop as makeGet, except that order creation and the waiter call are tried
         * only once.
         */
        protected String makePost(String address, String messageToSend) {
            int failed_count = 0;
            String res;
            do {
                if (failed_count != 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                res = requestPost(address, messageToSend);
                failed_count++;
                // An order may have been placed although its reply was lost, so it is not sent again
                // unasked; the connection dialog offers Retry.
            } while (res == null && failed_count < MAX_FAILED_REQUESTS && isCancelled() == false
                    && actionId != ID_CREATE_ORDER_AND_PAY_BILL && actionId != ID_GET_WAITER);
            return res;
        }

        /**
         * Any exception, such as a failed cast of mContext or no selected restaurant, is caught
         * and leaves null, as does an unknown action ID, so the user then sees the no-connection
         * dialog. build returns null for a null body, so exhausted retries also give null.
         */
        @Override
        protected ServerResponse doInBackground(Void... params) {
            ServerResponse serverResponse = null;
            try {
                switch (actionId) {
                    case ID_GET_ALL_RESTAURANTS:
                        // The family ID comes from resources and is placed before any params that
                        // getStringForGET appends.
                        serverResponse = new GetAllRestaurantsResponse(mContext.getResources()).build(
                                makeGet(getStringForGET("Restaurant/GetRestaurantsByFamilyId/" + mContext.getResources().getString(R.string.family_id))));
                        break;
                    case ID_GET_MENU:
                        serverResponse = new GetMenuResponse().build(makeGet(getStringForGET("Restaurant/GetMenu")));
                        break;
                    case ID_GET_VISITOR_ORDERS:
                        serverResponse = new GetVisitorOrdersResponse(mContext.getApplicationContext())
                                .build(makeGet(getStringForGET("Order/GetOrdersHistory")));
                        break;
                    case ID_USER_LOGIN:
                        serverResponse = new UserLoginResponse().build(
                                makePost(mServerStartPoint + "User/Login", getStringForPOST()));
                        break;
                    case ID_CREATE_ORDER_AND_PAY_BILL:
                        serverResponse = new CreateOrderResponse().build(
                                makePost(mServerStartPoint + "Order/CreateOrderAndPayBill", getStringForPOST()));
                        break;
                    case ID_UPDATE_CREDIT_CARD:
                        serverResponse = new UpdateCreditCardResponse().build(
                                makePost(mServerStartPoint + "User/UpdateCreditCard", getStringForPOST()));
                        break;
                    case ID_GET_CREDIT_CARD:
                        serverResponse = new GetCreditCardResponse().build(
                                makeGet(getStringForGET("User/GetCreditCard")));
                        break;
                    case ID_GET_WAITER:
                        serverResponse = new CreateOrderResponse().build(
                                makePost(mServerStartPoint + "Order/Create",  getStringForPOST()));
                        break;
                    case ID_UPDATE_USER_INFO:
                        serverResponse = new UpdateUserInfoResponse().build(
                                makePost(mServerStartPoint + "User/UpdateUserInfo", getStringForPOST()));
                        break;
                    case ID_GET_FAVORITE_MENU_ITEM:
                        // Requires mContext to be a MainActivity whose application is an
                        // IWaiterApplication with a restaurant bean set.
                        long restaurantId = ((IWaiterApplication) ((MainActivity) mContext).getApplication()).getRestaurantBean().getId();
                        serverResponse = new GetFavoritesResponse(restaurantId).build(
                                makeGet(getStringForGET("User/GetFavoriteMenuItems?restaurantId=" + restaurantId)));
                        break;
                    case ID_GET_RESTAURANT_ZIP_CODES_BY_ID:
                        serverResponse = new GetRestaurantZipCodesByIdResponse().build(
                                makeGet(getStringForGET("Restaurant/GetRestaurantZipCodesById/" +
                                        ((IWaiterApplication) ((MainActivity) mContext).getApplication()).getRestaurantBean().getId())));
                        break;
                    case ID_GET_NEED_UPDATE:
                        serverResponse = new NeedUpdateResponse().build(
                                makePost(mServerStartPoint + "User/CheckVersion", getStringForPOST()));
                        break;
                    case ID_UPDATE_BUNDLE_ID:
                        serverResponse = new NeedUpdateResponse().build(
                                makePost(mServerStartPoint + "User/UpdateBundleId", getStringForPOST()));
                        break;
                    case ID_REMOVE_CREDIT_CARD:
                        serverResponse = new RemoveCreditCardResponse().build(
                                makePost(mServerStartPoint + "User/DeleteCreditCard", getStringForPOST()));
                        break;
                    default:
                        IWLogs.e(TAG, "Error. Incorrect request ID found in doBackground() switch ");
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return serverResponse;
        }

        /**
         * Turns params into one JSON object with every value as a string; an Integer 5 becomes "5"
         * and a null value becomes "null". The items value is parsed as JSON instead, so an array
         * or object nests; if it fails to parse, that key is left out. A null map gives an empty
         * body.
         */
        private String getStringForPOST() { //Params is empty if it's not set
            String paramsToSend = ""; //MessageToSend
            if (params != null) {
                JSONObject message = new JSONObject();
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String value = String.valueOf(entry.getValue());
                    try {
                        if (entry.getKey().equals("items"))
                            message.put(entry.getKey(), new JSONTokener(value).nextValue());
                        else
                            message.put(entry.getKey(), value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                paramsToSend = message.toString();
            }
            return paramsToSend;
        }

        /**
         * Appends each param value as a path segment in the map's iteration order, ignoring keys;
         * Restaurant/GetMenu with one value 7 gives the base URL plus Restaurant/GetMenu/7. Values
         * go in through toString as they are, and a null value throws, which doInBackground turns
         * into a null response. Callers that pass more than one value need a map with a fixed
         * order.
         */
        private String getStringForGET(String methodName) { //Params is empty if it's not set
            String paramsToSend = ""; //MessageToSend
            if (params != null) {
                for (Object parameter : params.values()) {

                    paramsToSend += "/" + parameter.toString();
                    IWLogs.e(TAG, paramsToSend);
                }
            }
            return mServerStartPoint + methodName + paramsToSend;
        }

        /**
         * A response carrying an error string is still non-null and goes to the listener; only a
         * null response opens the no-connection dialog.
         */
        @Override
        protected void onPostExecute(ServerResponse respond) {
            mFinishRequest = System.currentTimeMillis();
            Log.d(TAG, "onPostExecute: TIME" + String.valueOf(mFinishRequest - mStartRequest));
            if (respond != null) {
                if (mFragment != null) {
                    // If the fragment does not implement OnFragmentReceivedResponseListener the
                    // cast throws, and the error is logged while the response is dropped.
                    try {
                        Util.hideAnyDialogs();
                        if (mContext != null)
                            ((MainActivity) mContext).hideProgressBar();
                        ((OnFragmentReceivedResponseListener) mFragment).OnFragmentReceivedResponse(respond);
                    } catch (Exception e) {
                        IWLogs.e(TAG, "Error.OnFragmentReceivedResponseListener doesn't implemented in current fragment - " + mFragment);
                        e.printStackTrace();
                    }
                } else {
                    try {
                        ((OnServerResponseReceivedListener) mContext).onServerResponseReceived(respond);
                    } catch (Exception e) {
                        IWLogs.e(TAG, "Error.OnServerResponseReceivedListener doesn't implemented in current activity ");
                        e.printStackTrace();
                    }
                }
            } else {
                Util.hideAnyDialogs();
                if (mContext != null) {
                    Util.showNoInternetConnectionDialog(mContext, mFragment, IWaiterRequest.this);
                    ((MainActivity) mContext).hideProgressBar();
                }
            }
            super.onPostExecute(respond);
        }
    }

    private static final String LOCALE_HEADER_FIELD_NAME = "locale";
    private static final String VERSION_HEADER_FIELD_NAME = "version";
    private static final String BUILD_HEADER_FIELD_NAME = "build";
    private static final String PLATFORM_HEADER_FIELD_NAME = "platform";
    private static final String API_VERSION_HEADER_FIELD_NAME = "api_version";
    private static final String API_VERSION = "1.0";
    /**
     * Counts attempts, not retries: the first try is included, so 4 allows at most 3 repeats.
     */
    private static final int MAX_FAILED_REQUESTS = 4;

    public static String getServerStartPoint() {
        return SERVER_START_POINT;
    }

    /**
     * Changes the shared static for the whole process, which also changes what isLive reports.
     */
    public static void setServerStartPoint(String serverStartPoint) {
        SERVER_START_POINT = serverStartPoint;
    }
}
