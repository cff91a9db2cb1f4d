/*
 * Lets the user pick which of five API base addresses the app talks to, logging out the current
 * user before switching. Each button runs the same three steps in order: start a logout through
 * tryRunLogoutRequest, pass the chosen address to IWaiterRequest.setServerStartPoint, and show the
 * restaurant-selection screen. If a device registration id is stored, logout sends a user-info
 * update carrying that id as logoutDeviceToken, and local user data is only deleted when the reply
 * reaches OnFragmentReceivedResponse. With no id, the data is deleted at once. A back press leaves
 * the server unchanged and returns to the restaurant main menu.
 */
package com.jalnetro.jalnetro.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.login.LoginManager;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Settings;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.UpdateUserInfoResponse;

import java.util.LinkedHashMap;
import java.util.Map;

public class SelectServerFragment extends BaseFragment implements OnBackButtonPressedListener, OnFragmentReceivedResponseListener {
    private static final String TAG = "Select Server Point";

    /**
     * The live, preproduction and staging addresses are public constants usable from other
     * classes, while the QA and local addresses below are private to this class.
     */
    public static final String SERVER_START_POINT_PREPRODUCTION = "http://api-preprod.tableorder.example/api/"; // PREPRODUCTION SERVER;
    public static final String SERVER_START_POINT_STAGING = "https://api-staging.tableorder.example/api/"; // STAGING SERVER;
    public static final String SERVER_START_POINT_LIVE = "https://api.tableorder.example/api/"; // LIVE SERVER;

    private Button mLiveTv;
    private Button preproduction;
    private Button mQATv;
    private Button mStagingTv;
    private Button mLocalTv;
    private static String SERVER_START_POINT_QA = "http://api-qa.tableorder.example/api/"; // QA SERVER;
    private static String SERVER_START_POINT_LOCAL = "http://localhost/iwaiterapi/"; // LOCAL SERVER;

    /**
     * The arguments Bundle is empty, and nothing in this fragment reads it.
     */
    public static SelectServerFragment newInstance() {
        SelectServerFragment f = new SelectServerFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached to the container by the
        // fragment framework, not here.
        View v = inflater.inflate(R.layout.fragment_select_server_point, container, false);

        mLiveTv = (Button) v.findViewById(R.id.tv_live);
        preproduction = (Button) v.findViewById(R.id.tv_preprod);
        mQATv = (Button) v.findViewById(R.id.tv_qa);
        mStagingTv = (Button) v.findViewById(R.id.tv_staging);
        mLocalTv = (Button) v.findViewById(R.id.tv_local);

        // init must run after the five findViewById calls, since it attaches listeners to those
        // fields.
        init();

        return v;
    }

    private void init() {
        mLiveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logout request is built and started before the base address is changed, and
                // the Settings it returns is ignored.
                tryRunLogoutRequest();
                IWaiterRequest.setServerStartPoint(SERVER_START_POINT_LIVE);
                getMainActivity().showFragment(FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT);
            }
        });

        preproduction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryRunLogoutRequest();
                IWaiterRequest.setServerStartPoint(SERVER_START_POINT_PREPRODUCTION);
                getMainActivity().showFragment(FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT);
            }
        });

        mQATv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryRunLogoutRequest();
                IWaiterRequest.setServerStartPoint(SERVER_START_POINT_QA);
                getMainActivity().showFragment(FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT);
            }
        });

        mStagingTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryRunLogoutRequest();
                IWaiterRequest.setServerStartPoint(SERVER_START_POINT_STAGING);
                getMainActivity().showFragment(FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT);
            }
        });

        mLocalTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryRunLogoutRequest();
                IWaiterRequest.setServerStartPoint(SERVER_START_POINT_LOCAL);
                getMainActivity().showFragment(FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT);
            }
        });
    }

    @Override
    public void onBackButtonPressed() {
        // Pressing back does not call setServerStartPoint, so whichever address was already set
        // stays in use.
        showMenu();
    }

    private void showMenu() {
        // The stored menu response is set to null before the bar and the main menu are shown.
        getApplication().setGetRestaurantMenuResponse(null);
        ((MainActivity)getActivity()).showIWaiterBar();
        ((MainActivity)getActivity()).showFragment(FragmentOptions.ID_RESTAURANT_MAIN_MENU_FRAGMENT);
    }

    /**
     * Has two outcomes: with a stored registration id it sends a network request and leaves
     * deletion to the reply; without one it deletes user data immediately.
     */
    private Settings tryRunLogoutRequest() {
        final Settings settings = new Settings(getActivity());
        // TextUtils.isEmpty is true for both null and "", so either one takes the immediate-delete
        // path.
        if (!TextUtils.isEmpty(settings.getGCMRegistrationID())) {
            // LinkedHashMap keeps insertion order, so logoutDeviceToken comes before the entries
            // that addDeviceInfoToParams adds.
            Map<String, Object> params = new LinkedHashMap<>();

            params.put("logoutDeviceToken", settings.getGCMRegistrationID());
            Util.addDeviceInfoToParams(params);

            // A user-info update with this fragment as listener; its reply arrives in
            // OnFragmentReceivedResponse.
            IWaiterRequest request = new IWaiterRequest(IWaiterRequest.ID_UPDATE_USER_INFO, params, this, getActivity());
            request.makeRequest();
        } else {
            deleteUserData();
        }

        return settings;
    }

    /**
     * Clears the profile data, logs out of Facebook, resets the registration-sent flag, and then
     * clears all settings, in that order.
     */
    private void deleteUserData() {
        Settings settings = new Settings(getActivity());
        ProfileUtils.deleteUserData(getActivity());
        logoutFromFacebook();
        settings.setGCMRegistrationIDSended(false);
        settings.clear();
    }

    private void logoutFromFacebook() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        if (serverResponse instanceof UpdateUserInfoResponse) {
            onUserInfoUpdated((UpdateUserInfoResponse) serverResponse);

        }
    }

    private void onUserInfoUpdated(UpdateUserInfoResponse response) {
        // User data is deleted whatever the result, so the local logout completes even when the
        // server reports failure; the result only changes which log level is used.
        deleteUserData();

        if (response.isResultIsOK()) {
            IWLogs.d(TAG, "Logut request SUCCESS");
        } else {
            IWLogs.w(TAG, "Logut request FAILED");
        }
    }
}
