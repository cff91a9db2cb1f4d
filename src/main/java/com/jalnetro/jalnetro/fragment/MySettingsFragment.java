/*
 * Settings screen whose rows turn taps into navigation through MainActivity.showFragment, an email
 * chooser for feedback, a credit-card lookup request, or a confirmed logout. Requests go through
 * IWaiterRequest with this fragment as the listener, so replies return through
 * OnFragmentReceivedResponse, which dispatches on the response type. Logout has two stages. After
 * the user confirms, a logout request is sent only if a push registration ID is stored. Local user
 * data is wiped at once when there is no ID, or else when the update-user-info response arrives,
 * whether or not its result is OK. A right swipe on the title, two row labels or the root view
 * acts like the back button.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.listeners.OnSwipeTouchListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Settings;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.GetCreditCardResponse;
import com.jalnetro.jalnetro.response.UpdateUserInfoResponse;

import java.util.LinkedHashMap;
import java.util.Map;

public class MySettingsFragment extends BaseFragment implements OnBackButtonPressedListener, OnFragmentReceivedResponseListener {

    private static final String TAG = "NewOrderFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IWLogs.d(TAG, "onCreateView() called");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.my_settings_fragment_layout, container, false);

        TextView mySettingsTv = (TextView) v.findViewById(R.id.my_settings_title);
        mySettingsTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        TextView restaurantInfoTv = (TextView) v.findViewById(R.id.my_settings_restaurant_info_tv);
        restaurantInfoTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        TextView myCreditCardTv = (TextView) v.findViewById(R.id.my_settings_credit_card_tv);
        myCreditCardTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        TextView myProfileTv = (TextView) v.findViewById(R.id.my_settings_my_profile_tv);
        TextView logOutTv = (TextView) v.findViewById(R.id.my_settings_log_out_tv);
        logOutTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        myProfileTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        TextView sendFeedbackTv = (TextView) v.findViewById(R.id.my_profile_send_feedback_tv);
        TextView terms = (TextView) v.findViewById(R.id.my_profile_terms_and_conditions_tv);
        sendFeedbackTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        terms.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        FrameLayout mSendFeedbackFrame = (FrameLayout) v.findViewById(R.id.my_settings_send_us_feedback);
        FrameLayout mTermsAndConditions = (FrameLayout) v.findViewById(R.id.my_settings_terms_and_conditions);
        FrameLayout mMyProfileFrame = (FrameLayout) v.findViewById(R.id.my_settings_my_profile);
        FrameLayout mRestInfoFrame = (FrameLayout) v.findViewById(R.id.my_settings_restaurant_info);
        FrameLayout mMyCreditCardsFrame = (FrameLayout) v.findViewById(R.id.my_settings_my_credit_cards);
        FrameLayout logOutFrame = (FrameLayout) v.findViewById(R.id.my_settings_log_out);

        // Builds a send intent with the feedback address, a subject and a body from string
        // resources, then lets the user pick an app.
        mSendFeedbackFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that declare they handle
                // email-style messages.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_feedback_subject));
                intent.putExtra(Intent.EXTRA_TEXT   , getString(R.string.settings_feedback_text) + " ");

                try {
                    // createChooser shows the picker every time; if nothing can handle the intent,
                    // the catch below turns the ActivityNotFoundException into a toast instead of
                    // a crash.
                    startActivity(Intent.createChooser(intent, getString(R.string.settings_email_chooser_title)));

                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(),
                            getString(R.string.settings_no_email_clients), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mMyProfileFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showFragment(FragmentOptions.ID_MY_PROFILE);
            }
        });

        mRestInfoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showFragment(FragmentOptions.ID_REST_INFO);
            }
        });

        mMyCreditCardsFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation does not happen here; it waits for the GetCreditCardResponse, which
                // onCreditCardResponseReceived handles. The request carries no parameters.
                new IWaiterRequest(IWaiterRequest.ID_GET_CREDIT_CARD, null, MySettingsFragment.this,
                        MySettingsFragment.this.getActivity()).makeRequest();
            }
        });

        logOutFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logOut();
            }
        });

        // One listener instance is shared by the four views below, so a right swipe on any of them
        // does what the back button does.
        OnSwipeTouchListener backListener = new OnSwipeTouchListener() {
            @Override
            public void onSwipeRight() {
                onBackButtonPressed();
            }
        };

        mTermsAndConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showFragment(FragmentOptions.ID_TERMS_AND_CONDITIONS);
            }
        });

        //switch on swipes to the parent
        mySettingsTv.setOnTouchListener(backListener);
        myCreditCardTv.setOnTouchListener(backListener);
        restaurantInfoTv.setOnTouchListener(backListener);
        v.setOnTouchListener(backListener);

        return v;
    }

    /**
     * The bundle is empty; onCreateView reads no arguments.
     */
    public static MySettingsFragment newInstance() {
        MySettingsFragment f = new MySettingsFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);

        return f;
    }

    /**
     * Asks for confirmation first. Only the Yes choice carries a listener, and that listener
     * starts tryRunLogoutRequest.
     */
    private void logOut() {
        Util.showDialog(getString(R.string.settings_logout),
                getString(R.string.settings_logout_msg),
                getActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        tryRunLogoutRequest();
                    }
                },
                getString(R.string.dialog_btn_yes_cap),
                null,
                getString(R.string.dialog_btn_no_cap));
    }

    private void logoutFromFacebook() {
        // Clears the current login held by the Facebook login SDK, so the next Facebook sign-in
        // starts fresh.
        LoginManager.getInstance().logOut();
    }

    /**
     * Delete all user data, log out from Facebook, switch to the start
     * fragment and clear {@link Settings}.
     */
    private void deleteUserData() {
        // The Settings object is created before ProfileUtils wipes profile data, and it is still
        // used afterwards to reset the registration flag and clear all settings.
        final Settings settings = new Settings(getActivity());
        ProfileUtils.deleteUserData(getActivity());
        logoutFromFacebook();
        ((MainActivity) getActivity()).showFragment(FragmentOptions.ID_RESTAURANT_MAIN_MENU_FRAGMENT);
        settings.setGCMRegistrationIDSended(false);
        settings.clear();
    }

    /**
     * Chooses between the server round trip and an immediate wipe. The only caller, in logOut,
     * ignores the returned Settings.
     */
    private Settings tryRunLogoutRequest() {
        Settings settings = new Settings(getActivity());
        // With no stored registration ID there is no device token to send, so the data is deleted
        // at once and no request is made.
        if (!TextUtils.isEmpty(settings.getGCMRegistrationID())) {
            // LinkedHashMap keeps insertion order, so logoutDeviceToken comes first in the
            // parameters, followed by whatever Util.addDeviceInfoToParams adds.
            Map<String,Object> params = new LinkedHashMap<>();
            params.put("logoutDeviceToken", settings.getGCMRegistrationID());
            Util.addDeviceInfoToParams(params);
            // The reply comes back as an UpdateUserInfoResponse through
            // OnFragmentReceivedResponse, and that handler finishes the logout.
            new IWaiterRequest(IWaiterRequest.ID_UPDATE_USER_INFO,
                    params,
                    this,
                    getActivity()).makeRequest();
        } else {
            deleteUserData();
        }

        return settings;
    }

    @Override
    public void onBackButtonPressed() {
        IWLogs.d(TAG, "onBackButtonPressed() called");
        ((MainActivity)getActivity()).showFragment(FragmentOptions.ID_RESTAURANT_MAIN_MENU_FRAGMENT);
    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        // The two checks are independent ifs on the runtime type; any other response type is
        // ignored.
        if (serverResponse instanceof UpdateUserInfoResponse) {
            onUserInfoUpdated((UpdateUserInfoResponse)serverResponse);
        }

        if (serverResponse instanceof GetCreditCardResponse) {
            onCreditCardResponseReceived((GetCreditCardResponse) serverResponse);
        }
    }

    private void onUserInfoUpdated(UpdateUserInfoResponse response) {
        // Local data is deleted before the result is checked, so a failed logout request still
        // signs the user out on this device; the result is only logged.
        deleteUserData();
        final String logMsg = "Logut request ";
        if (response.isResultIsOK()) {
            IWLogs.d(TAG, logMsg + "SUCCESS");
        } else {
            IWLogs.w(TAG, logMsg + "FAILED");
        }
    }


    private void onCreditCardResponseReceived(GetCreditCardResponse serverResponse) {

        IWLogs.d(TAG, "onCreditCardResponseReceived() called");
        if (serverResponse.isCardFound()) {
            // Only the masked card string is saved to preferences; when no card is found, nothing
            // is written.
            ProfileUtils.saveCreditCardToPreferences(getActivity(), serverResponse.getCreditCard().getMaskedCard());
            IWLogs.d(TAG, "Credit card = " + serverResponse.getCreditCard().getMaskedCard());
        } else {
            IWLogs.d(TAG, "Credit card is not added");
        }
        // Runs whether or not a card was found, so the add-credit-card screen opens in both cases.
        goToTheNextFragment();
    }

    private void goToTheNextFragment() {
        ((MainActivity)getActivity()).showFragment(FragmentOptions.ID_ADD_CREDIT_CARD);
    }
}
