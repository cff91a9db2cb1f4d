/*
 * Runs the start screen that lists restaurants and opens the menu of the one chosen. On resume it
 * either asks the server whether an app update is needed or, after a short delay, requests the
 * restaurant list. Every server reply comes back through OnFragmentReceivedResponse, which
 * dispatches on the reply's type. A received list is sorted by distance when a recent location fix
 * exists, shown in the RecyclerView, and may lead to an offered nearest restaurant, an automatic
 * opening or a delayed-order restaurant. Choosing a restaurant stores it in the application object
 * and requests its menu, whose reply opens the main menu fragment.
 */
package com.jalnetro.jalnetro.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetro.jalnetro.BuildConfig;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.adapters.RestaurantsListAdapter;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnDataNeedToUpdateListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.listeners.OnSwipeTouchListener;
import com.jalnetro.jalnetro.other.DemoUtils;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.GetAllRestaurantsResponse;
import com.jalnetro.jalnetro.response.GetCreditCardResponse;
import com.jalnetro.jalnetro.response.GetMenuResponse;
import com.jalnetro.jalnetro.response.NeedUpdateResponse;
import com.jalnetro.jalnetro.response.UserLoginResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A simple {@link BaseFragment} subclass. Use the {@link SelectRestaurantFragment#newInstance}
 * factory method to create an instance of this fragment.
 */
/**
 * This is a a start-screen for iWaiter application. We show a list of restaurants
 *  and ask user to select one of them.
 */
public class SelectRestaurantFragment extends BaseFragment
        implements OnFragmentReceivedResponseListener, OnBackButtonPressedListener,
        OnDataNeedToUpdateListener,RestaurantsListAdapter.OnRestaurantSelectedListener {

    private static final String TAG = "SelectRestaurant";

    /**
     * Static, so the last received list outlives any one fragment instance. It is refilled in
     * place, so the adapter and the application object keep pointing at the same list object.
     */
    private static ArrayList<RestaurantBean> mRestaurants;

    private RecyclerView mIWaiterRestaurantsListView;
    private TextView mSelectRestaurantTitleBar;
    private RestaurantsListAdapter mRestaurantsListAdapter;
    private RestaurantBean mNearestRestaurant;
    /**
     * Set when the nearest-restaurant question is shown and cleared only by onDataNeedToUpdate, so
     * the question appears at most once between refreshes.
     */
    private boolean isNearstRestaurantDialogShown;
    /**
     * Null after onPause; isLocationAccepted treats null as "updates stopped" and restarts them
     * only while the fragment is resumed.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;
    private Location location;
    /**
     * -1 means no delayed order is pending; any id of zero or more is searched for in each
     * received list until it is found.
     */
    private int mOrderDelayedRestaurantId=-1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_restaurant_fragment_layout, container, false);
        // A view recreated for the same instance starts with no pending delayed order unless the
        // application's bundle below supplies one.
        mOrderDelayedRestaurantId=-1;

        mIWaiterRestaurantsListView = (RecyclerView) view.findViewById(R.id.restaurantsListView);
        mIWaiterRestaurantsListView.setLayoutManager(new LinearLayoutManager(getMainActivity()));
        mSelectRestaurantTitleBar = (TextView) view.findViewById(R.id.select_restaurant_list_title_tv);

        // Location updates start with the view and are removed in onPause.
        initLocationUpdates();

        // allow the pop-up message to be shown again
        getApplication().setNeedShowPopUp(true);

        mSelectRestaurantTitleBar.setTypeface(IWaiterFonts.get(getMainActivity()).getDaxCompactRegular());
        mIWaiterRestaurantsListView.setOnTouchListener(new OnSwipeTouchListener() {
            public void onSwipeTop() {
                getMainActivity().hideIWaiterBar();
            }

            public void onSwipeBottom() {
                getMainActivity().showIWaiterBar();
            }

        });
        //when we return to this screen we clean last ordered information
        getApplication().setOrderId(0);
        getApplication().setGetRestaurantMenuResponse(null);
        getApplication().setRestaurantMenu(null);
        getApplication().setRestaurantBean(null);
        // Cleared in place, so any holder of this list also sees it empty.
        getApplication().getOrderedIds().clear();
        getApplication().setShowMenuFromTop(true);
        //check if we have a delayed order bundle with a restaurant to select.
        if(getApplication().getOrderDelayedBundle()!=null){
            // Only remembered here; the search for this id happens when the list arrives, in
            // onRestaurantListReceived.
            mOrderDelayedRestaurantId=getApplication().getOrderDelayedBundle().getInt(MainActivity.EXTRA_DELAYED_RESTAURANT_ID);
        }


        // Demo builds log in a fixed account at once; a successful reply leads on to
        // updateBundleId.
        if(DemoUtils.isDemo()){
            doUserLogin("demo.user@example.com", "<DEMO_PASSWORD>");
        }

        return view;
    }

    @Override
    public void onPause() {
        IWLogs.d(TAG, "onPause() called");
        // Nulling all three fields is the signal isLocationAccepted checks, so a list arriving
        // after pause does not register the listener again.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
            locationListener =null;
            location = null;
        }
        super.onPause();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SelectRestaurantFragment.
     */
    public static SelectRestaurantFragment newInstance() {
        SelectRestaurantFragment fragment = new SelectRestaurantFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * <b>Requests for restaurant menu and goes to order screen if menu received.</b>
     */
    private void downloadRestaurantMenu(RestaurantBean restaurant) {
        // A null restaurant is logged and ignored, and no progress bar is shown.
        if (restaurant == null) {
            IWLogs.e(TAG, "Could not download menu. restaurant is null");
            return;
        }
        if (getMainActivity() != null) {
            getMainActivity().showProgressBar();
            // Stored before the request is sent, so the delayed auto-open in
            // onRestaurantListReceived sees a non-null restaurant and does not open a second one.
            getApplication().setRestaurantBean(restaurant);
            getApplication().setRestaurantMenu(null);
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("restaurantId", getApplication().getRestaurantBean().getId());
            // The reply comes back as a GetMenuResponse through OnFragmentReceivedResponse and is
            // handled by goToMenu.
            new IWaiterRequest(IWaiterRequest.ID_GET_MENU, params, this, getMainActivity()).makeRequest();
        }
    }
    /**
     * A null or failed reply only shows a toast. A good one stores the reply and its categories in
     * the application object, resets both pick-up fields to -1, then switches to the main menu
     * fragment.
     */
    private void goToMenu(GetMenuResponse getMenuResponse) {
        if (getMainActivity() != null) {
            if (getMenuResponse == null || getMenuResponse.hasError()) {
                Toast.makeText(getMainActivity(), getString(R.string.restaurant_main_menu_error_restaurant_menu), Toast.LENGTH_SHORT).show();
            } else {
                getApplication().setGetRestaurantMenuResponse(getMenuResponse);
                getApplication().setRestaurantMenu(getMenuResponse.getmMenuCategories());
                getApplication().setPickUpHour(-1);
                getApplication().setPickUpMinute(-1);
                getMainActivity().hideProgressBar();
                getMainActivity().showFragment(FragmentOptions.ID_RESTAURANT_MAIN_MENU_FRAGMENT);
                getMainActivity().showIWaiterBar();
            }
        }
    }

    /**
     * Looks for closest restaurant to user location, and returns if it is less than defined value.
     * @param restaurantsList sorted list of restaurants
     * @param metersRange boundaries in meters
     * @return the nearest restaurant, or null if none is within range
     */
    private RestaurantBean getNearestRestaurant(ArrayList<RestaurantBean> restaurantsList, int metersRange){
        // Only the first element is checked, so the list must already be sorted nearest first. A
        // negative distance counts as unknown. getDistanceToUser is scaled by 1000 before
        // comparing, e.g. 0.3 gives 300 < 500 and is returned, while 0.6 gives 600 and yields
        // null.
        if(restaurantsList.size()>0 && restaurantsList.get(0).getDistanceToUser()>=0 &&
                restaurantsList.get(0).getDistanceToUser() * 1000 < metersRange){
            return restaurantsList.get(0);
        }
        return null;
    }

    /**
     * @return true if a last known location is available
     */
    private boolean isLocationAccepted(){
        // Also sets the location field that isLocationTimeValid and buildRestaurantsList read, so
        // it must run before them.
        if (locationManager==null){
            // onPause removed the updates; a list that arrives after it must not start them again
            if (!isResumed()) {
                return false;
            }
            initLocationUpdates();
        }
        // Providers are tried in order GPS, network, passive; the first non-null last-known fix
        // wins.
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
        if (location == null) {
            return false;
        }
        return true;
    }

    private boolean isLocationTimeValid(){
        // A fix counts as recent when under 120 seconds old, e.g. 90 s passes while 150 s fails; a
        // null location always fails.
        if(location!=null && (getLocationAgeInSeconds()<120L)){
            return true;
        }
        return false;
    }


    @SuppressLint("NewApi")
    private long getLocationAgeInSeconds(){
        long age;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
            age=(System.currentTimeMillis() - location.getTime()) / 1000;
        }else{
            age=(SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000;
        }
        return age;
    }

    private void initLocationUpdates(){
        try {


        // Any exception in this block, such as a SecurityException when location permission is
        // absent, is printed and swallowed.
        locationManager = (LocationManager) getMainActivity().getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();
        // getting network status
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // getting GPS status
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // getting passive status
        boolean isPassiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

        if (isNetworkEnabled) {
            // One listener is registered for each enabled provider with zero minimum time and
            // distance, so fixes come as often as the provider gives them.
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    0,
                    0.0f, locationListener);
        }
        // request updates from GPS Provider
        if (isGPSEnabled) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    0,
                    0.0f, locationListener);
        }
        // request updates from Passive Provider
        if (isPassiveEnabled) {
            locationManager.requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER,
                    0,
                    0.0f, locationListener);
        }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every callback is empty; fixes are read later through getLastKnownLocation, which the active
     * requests keep updating.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse result) {
        IWLogs.d(TAG, "OnFragmentReceivedResponse called");
        // Dispatches on the reply's runtime type; a card reply is only logged, and any type not
        // listed here is logged as an error.
        if (result instanceof GetAllRestaurantsResponse) {
            onRestaurantListReceived((GetAllRestaurantsResponse) result);
        }else if(result instanceof GetCreditCardResponse){
            IWLogs.e("@@@@", ((GetCreditCardResponse)result).isCardFound()+" answer");

        } else if(result instanceof GetMenuResponse){
            goToMenu((GetMenuResponse)result);
        }else if(result instanceof NeedUpdateResponse){
            checkNeedUpdate((NeedUpdateResponse)result);
        }else if(result instanceof UserLoginResponse){
            onUserLoginResponseReceived((UserLoginResponse)result);
        } else {
            IWLogs.e(TAG, "Wrong response type.");
        }
    }

    /**
     * Called when response containing restaurant list
     * received from server.
     * @param restaurantsListResponse response with the restaurant list
     */
    private void onRestaurantListReceived(GetAllRestaurantsResponse restaurantsListResponse) {
        // On success the static list is refilled and shown. With no server message, a 200 ms
        // delayed task opens a sole restaurant, or in demo mode selects the first of several. A
        // message is shown in a dialog instead. The delayed-order search runs at once, before that
        // task, e.g. a one-item list matching the pending id is opened here, and 200 ms later
        // getRestaurantBean is non-null so it is not opened again.
        if (!restaurantsListResponse.hasError()) {
            if (mRestaurants!=null) {
                mRestaurants.clear();
                mRestaurants.addAll(restaurantsListResponse.getRestaurants());
            } else {
                mRestaurants=new ArrayList<>();
                mRestaurants.addAll(restaurantsListResponse.getRestaurants());
            }
            String message=restaurantsListResponse.getMessage();

            buildRestaurantsList(mRestaurants);
            if(TextUtils.isEmpty(message)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reads mRestaurants when the task runs, not when it was posted.
                        if (mRestaurants.size() == 1) {
                            // not when a restaurant is being opened already, e.g. the delayed order's below
                            if (mRestaurants.get(0) != null && getApplication().getRestaurantBean() == null) {
                                downloadRestaurantMenu(mRestaurants.get(0));
                            }
                        } else if (mRestaurants.size() != 0 && DemoUtils.isDemo()) {
                            onRestaurantSelectedListener(mRestaurants.get(0));
                        }
                    }
                }, 200);
            }else{
                // we got a message, so we show it to the user instead of auto-selecting a restaurant
                Util.showDialog(null,message,getActivity(),null,getString(R.string.dialog_btn_ok_cap),null,null);
            }
            if(mOrderDelayedRestaurantId>=0){
                // If we are waiting for order delayed, we try to find required restaurant.
                trySelectOrderDelayedRestaurant();
            }
        } else {
            Toast.makeText(getMainActivity(), getString(R.string.select_restaurant_getting_restaurant_list_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Trying to find restaurant to which user wants to pre order.
     * It is possible that user restaurant is not in the list so we can not find it.
     */
    private void trySelectOrderDelayedRestaurant() {
        // Linear search by id. A match opens its menu and resets the id to -1, so later lists do
        // not reopen it. With no match the id is kept, and the next received list tries again.
        for(int i=0;i<mRestaurants.size();i++){
            RestaurantBean rest=mRestaurants.get(i);
            if(rest.getId()==mOrderDelayedRestaurantId){
                IWLogs.i(TAG,"Select restaurant:"+mOrderDelayedRestaurantId);
                downloadRestaurantMenu(rest);
                mOrderDelayedRestaurantId=-1;
                return;
            }
        }
        IWLogs.e(TAG,"Could not found restaurant with id:"+mOrderDelayedRestaurantId);
    }

    private void buildRestaurantsList(ArrayList<RestaurantBean> restaurantList) {
        // The order matters: isLocationAccepted refreshes the location that isLocationTimeValid
        // then checks. Without a recent fix the list keeps its server order.
        if (isLocationAccepted() && isLocationTimeValid()) {
            RestaurantBean.setDistanceToRestaurantList(restaurantList, location);
            RestaurantBean.sortRestaurantsByDistance(restaurantList);

        }
        // A new adapter is built for every received list, with this fragment as its selection
        // listener.
        mRestaurantsListAdapter =new RestaurantsListAdapter(getMainActivity(), R.layout.select_restaurants_list_row_layout, restaurantList,this);
        mIWaiterRestaurantsListView.setAdapter(mRestaurantsListAdapter);
        mIWaiterRestaurantsListView.setEnabled(true);

        // Reuses the location already refreshed above.
        if (!isNearstRestaurantDialogShown && isLocationTimeValid()) {
            // we show message only if a recent location fix is available
            showNearestRestaurantMessage(restaurantList);
        }
        getApplication().setRestaurantList(restaurantList);
    }

    private void showNearestRestaurantMessage(ArrayList<RestaurantBean> restaurantList) {
        IWLogs.e(TAG, "mRestaurantsListAdapter built");
        // 500 m bound. More than one restaurant is required, since a single one is opened
        // automatically in onRestaurantListReceived.
        mNearestRestaurant=getNearestRestaurant(restaurantList, 500);
        if (mNearestRestaurant != null && !isNearstRestaurantDialogShown && restaurantList.size()>1) {
            showRestaurantConfirmMessage(mNearestRestaurant);
        }
    }

    private void showRestaurantConfirmMessage(final RestaurantBean nearestRestaurant) {
        String message = getString(R.string.select_restaurant_are_you_located) + nearestRestaurant.getName() + " ?";
        // Set before the dialog appears, so a list arriving while it is open does not ask a second
        // time.
        isNearstRestaurantDialogShown = true;
        Util.showDialog(null,
                message,
                getMainActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Yes opens the proposed restaurant's menu; No leaves the list as it is.
                        downloadRestaurantMenu(nearestRestaurant);
                    }
                },
                getString(R.string.dialog_btn_yes_cap), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Do nothing
                    }
                },
                getString(R.string.dialog_btn_no_cap));
    }

    @Override
    public void onBackButtonPressed() {
        // Asks before leaving; Yes finishes the hosting activity if it is still attached.
        Util.showDialog(null, getString(R.string.select_restaurant_exit_dialog_message), getMainActivity(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (getMainActivity() != null) {
                    getMainActivity().finish();
                }
            }
        }, getString(R.string.dialog_btn_yes_cap), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                return; // do nothing
            }
        }, getString(R.string.dialog_btn_no_cap));
    }

    @Override
    public void onDataNeedToUpdate() {
        // Clearing the flag lets the nearest-restaurant question appear again for the new list;
        // the request is sent at once, without requestAllRestaurants' delay.
        isNearstRestaurantDialogShown = false;
        new IWaiterRequest(IWaiterRequest.ID_GET_ALL_RESTAURANTS, null, this, getMainActivity()).makeRequest();
    }

    @Override
    public void onRestaurantSelectedListener(RestaurantBean selectedRestaurant) {
        // Null selections are ignored.
        if (selectedRestaurant != null) {
            downloadRestaurantMenu(selectedRestaurant);
        }
    }

    /**
     * This method is called when user decide to place a pre order in different restaurant,
     * than one which suggested by iWaiter. He wants to order in remembered restaurant.
     * @param orderDelayedRest restaurantId of remembered restaurant
     */
    public void selectRestaurant(int orderDelayedRest){
        // If no list has arrived yet or the fragment is detached, the id stays pending and is
        // searched for when onRestaurantListReceived runs.
        mOrderDelayedRestaurantId=orderDelayedRest;
        if(getActivity()!=null && mRestaurants!=null){
            trySelectOrderDelayedRestaurant();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Outside demo mode, while the application flag is set, the update check runs first, and
        // checkNeedUpdate decides whether the list is requested afterwards.
        if(getApplication().isNeedMakeUpdateRequest()&& !DemoUtils.isDemo()){
            requestNeedUpdate();
        }else{
            getMainActivity().showIWaiterBar();
            requestAllRestaurants();
        }


    }

    private void requestAllRestaurants() {
        // Sent after 300 ms; the outer instance is passed so the reply reaches
        // OnFragmentReceivedResponse.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new IWaiterRequest(IWaiterRequest.ID_GET_ALL_RESTAURANTS, null, SelectRestaurantFragment.this, getMainActivity()).makeRequest();
            }
        }, 300L);
    }

    /**
     * sends parameters to server ask for update info
     */
    private void requestNeedUpdate() {
        Map<String, Object> parameterValueMap = new LinkedHashMap<>();
        String familyId = getResources().getString(R.string.family_id);
        String version = BuildConfig.VERSION_NAME;
        // Platform id 1 and the family id resource identify the app to the server, along with the
        // build's version name.
        parameterValueMap.put("platformId", 1);
        parameterValueMap.put("familyId", familyId);
        parameterValueMap.put("version", version);
        new IWaiterRequest(IWaiterRequest.ID_GET_NEED_UPDATE, parameterValueMap, this, getMainActivity()).makeRequest();
    }

    private void updateBundleId() {
        Map<String, Object> parameterValueMap = new LinkedHashMap<>();
        String familyId = getResources().getString(R.string.family_id);
        // Fixed bundle id; the shown code calls this only after the demo login succeeds.
        String bundle = "com.jalnetro.demorestaurant";
        parameterValueMap.put("platformId", 1);
        parameterValueMap.put("familyId", familyId);
        parameterValueMap.put("bundleId", bundle);
        new IWaiterRequest(IWaiterRequest.ID_UPDATE_BUNDLE_ID, parameterValueMap, this, getMainActivity())
                .makeRequest();
    }

    private void doUserLogin(final String userName, String pass) {
        Map<String, Object> parameterValueMap = new LinkedHashMap<>();
        parameterValueMap.put("email", userName);
        // The password goes both as its MD5 hex digest from getMD5 and unchanged.
        parameterValueMap.put("password", getMD5(pass));
        parameterValueMap.put("passwordDecode", pass);
        parameterValueMap.put("name", "ruby_script");
        parameterValueMap.put("familyId", getString(R.string.family_id));
        new IWaiterRequest(IWaiterRequest.ID_USER_LOGIN, parameterValueMap, this, getActivity())
                .makeRequest();
    }

    /**
     * Turns each digest byte into two lowercase hex digits, high nibble first, so 16 bytes give 32
     * characters. Masking before the shift keeps negative bytes in range, e.g. 0xC5 gives 0xC0 >>
     * 4 = 12 ('c') and 5 ('5'). getBytes uses the platform default charset. If MD5 is unavailable
     * the empty string is returned.
     */
    private static String getMD5(String val) {
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(val.getBytes());
            byte[] digestBytes = md.digest();
            int len = digestBytes.length;
            StringBuilder sb = new StringBuilder(len << 1);
            for (byte digestByte : digestBytes) {
                sb.append(Character.forDigit((digestByte & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(digestByte & 0x0f, 16));
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void onUserLoginResponseReceived(UserLoginResponse serverResponse) {
        // A reply with a token saves the user profile and goes on to updateBundleId; otherwise an
        // error dialog whose OK only closes it is shown.
        if(serverResponse.getAuthToken()!=null){
            ProfileUtils.saveUserByUserLoginResponse(getActivity(), serverResponse, "demo.user@example.com");
            IWLogs.d(TAG, "onUserLoginResponseReceived called");
            updateBundleId();

        }else{
            Util.showDialog(getString(R.string.user_login_sign_in_error_dialog_title),
                    getString(R.string.user_login_sign_in_error_dialog_content),
                    getActivity(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    },
                    getString(R.string.dialog_btn_ok_cap),null,null);
        }
    }

    private void checkNeedUpdate(NeedUpdateResponse result) {
        // A null or failed reply changes nothing, so the flag stays set and the next onResume asks
        // again.
        if (result != null && !result.hasError()) {
            getApplication().setNeedUpdate(result.isNeedUpdate());
            getApplication().setNeedForceUpdate(result.isNeedForceUpdate());
            // Cleared so that later resumes go straight to the restaurant list.
            getApplication().setNeedMakeUpdateRequest(false);
            // Either kind of update hides the bar and opens the update screen; otherwise the list
            // is requested as in onResume.
            if (result.isNeedUpdate() || result.isNeedForceUpdate()) {
                getMainActivity().hideIWaiterBar(null);
                getMainActivity().showFragment(FragmentOptions.ID_NEED_UPDATE);
            }else{
                getMainActivity().showIWaiterBar();
                requestAllRestaurants();
            }
        }
    }

}
