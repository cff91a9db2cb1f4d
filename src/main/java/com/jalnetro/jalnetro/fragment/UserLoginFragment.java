/*
 * Signs a user in either through Facebook or through an email and password form, then fetches the
 * user's saved credit card before moving on. A Facebook success starts a Graph "me" request, and
 * its profile feeds doUserLogin with a password built from the Facebook id; the form button feeds
 * the same doUserLogin with the typed values. Server replies come back through
 * OnFragmentReceivedResponse. A login reply carrying an auth token stores the user and requests
 * the credit card, and the card reply stores the masked card and shows the next fragment held by
 * the application. mEmail and mName are set before each login request, because the request body
 * and the reply handling read them.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.listeners.OnSwipeTouchListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.GetCreditCardResponse;
import com.jalnetro.jalnetro.response.UserLoginResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class is responsible for user login by facebook, or email and password combination if a user chooses this from the menu
 */
public class UserLoginFragment extends BaseFragment implements OnBackButtonPressedListener,
        OnFragmentReceivedResponseListener, FacebookCallback<LoginResult> {


    private static final String TAG = "UserLoginFragment";
    private EditText mEmailEt;
    private EditText mNameEt;
    private EditText mPasswordEt;
    private TextView mIHaveAccBtn;
    private LinearLayout mOldWaySpace;
    /**
     * Email of the login in progress; it is set before doUserLogin and read when the login reply
     * is saved to the profile.
     */
    private String mEmail;
    /**
     * Name sent as the "name" parameter. On the Facebook path it is the stored profile name, or
     * first and last name joined by a space when the stored name equals the text "null".
     */
    private String mName;

    /**
     * On back button pressed. When user presses back define previous fragment
     */
    @Override
    public void onBackButtonPressed() {

        mEmailEt.setText("");
        mPasswordEt.setText("");
        mNameEt.setVisibility(View.VISIBLE);
        mNameEt.setText("");

        // Returns to the previously shown fragment, except when that was the settings screen, in
        // which case the main menu is shown instead.
        if (((IWaiterApplication) getActivity().getApplication()).getPreviousFragmentId() != FragmentOptions.ID_MY_SETTINGS) {
            ((MainActivity) getActivity()).showFragment(((IWaiterApplication) getActivity().getApplication()).getPreviousFragmentId());
        } else {
            ((MainActivity) getActivity()).showFragment(FragmentOptions.ID_RESTAURANT_MAIN_MENU_FRAGMENT);
        }
    }


    /**
     * Creates the fragment with an empty argument bundle; no arguments are read back in this
     * class.
     */
    public static UserLoginFragment newInstance() {
        UserLoginFragment fragment = new UserLoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        IWLogs.d(TAG, "onCreateView called");

        View v = inflater.inflate(R.layout.user_login_fragment_layout, container, false);

        // The regular typeface is fetched once and applied to every text field and label below;
        // only the login button uses the medium weight.
        Typeface mDaxCompactRegular = IWaiterFonts.get(getActivity()).getDaxCompactRegular();

        mIHaveAccBtn = (TextView) v.findViewById(R.id.user_login_fragment_create_acc_tv);
        mIHaveAccBtn.setTypeface(mDaxCompactRegular);

        mEmailEt = (EditText) v.findViewById(R.id.user_login_fragment_email_et);
        mNameEt = (EditText) v.findViewById(R.id.user_login_fragment_name_et);

        mOldWaySpace = (LinearLayout) v.findViewById(R.id.old_fashioned_way_space);
        final ScrollView loginPageSv = (ScrollView) v.findViewById(R.id.scrollViewLogin);

        mEmailEt.setTypeface(mDaxCompactRegular);

        mNameEt.setTypeface(mDaxCompactRegular);

        TextView mUseSocNetsTv = (TextView) v.findViewById(R.id.user_login_use_social_ne);
        mUseSocNetsTv.setTypeface(mDaxCompactRegular);

        TextView mNeverShareTv = (TextView) v.findViewById(R.id.user_login_never_share);
        mNeverShareTv.setTypeface(mDaxCompactRegular);

        TextView mOldWayTv = (TextView) v.findViewById(R.id.user_login_old_way);
        mOldWayTv.setTypeface(mDaxCompactRegular);
        final Button mUserLoginBtn = (Button) v.findViewById(R.id.user_login_button);
        mUserLoginBtn.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mPasswordEt = (EditText) v.findViewById(R.id.user_login_fragment_password_et);

        mPasswordEt.setTypeface(mDaxCompactRegular);

        // Switches the form to sign-in: relabels the button, hides this link, shows the
        // old-fashioned-way space, then hides the name field, scrolls down and opens the keyboard
        // on the email field.
        mIHaveAccBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserLoginBtn.setText(UserLoginFragment.this.getString(R.string.user_login_sign_in));
                mIHaveAccBtn.setVisibility(View.INVISIBLE);
                mOldWaySpace.setVisibility(View.VISIBLE);

                // Posted so it runs after the current click handling, once the visibility changes
                // above have been requested.
                loginPageSv.post(new Runnable() {
                    @Override
                    public void run() {

                        mNameEt.setVisibility(View.GONE);
                        mNameEt.setText("");

                        loginPageSv.smoothScrollTo(0, loginPageSv.getBottom());
                        // Replacing the touch listener with one that consumes every event stops
                        // manual scrolling and also drops the swipe-right listener set further
                        // down, so swiping back stops working after this link is used.
                        loginPageSv.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                    }
                });

                mEmailEt.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, as
                        // onPause does.
                        imm.toggleSoftInputFromWindow(mEmailEt.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                        mEmailEt.requestFocus();
                    }
                });
            }
        });

        mUserLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and focus the first field that fails. The name is required
                // only while visible, the email needs at least two characters and the password at
                // least one; an email of one character focuses the email field even when a
                // password is typed.
                if (mNameEt.getText().length() < 1 && mNameEt.getVisibility() != View.GONE) {
                    mNameEt.requestFocus();
                } else if (mEmailEt.getText().length() <= 1) {
                    mEmailEt.requestFocus();
                } else if (mEmailEt.getText().length() > 1 && mPasswordEt.getText().length() < 1) {
                    mPasswordEt.requestFocus();
                } else {

                    // Captured here because doUserLogin reads mName and the login reply handler
                    // reads mEmail; the null Facebook names keep those parameters out of the
                    // request.
                    mEmail = mEmailEt.getText().toString();
                    mName = mNameEt.getText().toString();
                    doUserLogin(mEmailEt.getText().toString(), mPasswordEt.getText().toString(), null, null);
                }

            }
        });

        // A right swipe on the scroll view acts like the back button.
        loginPageSv.setOnTouchListener(new OnSwipeTouchListener() {
            @Override
            public void onSwipeRight() {
                UserLoginFragment.this.onBackButtonPressed();
            }
        });

        // The Facebook button asks for profile and email read permissions and reports to this
        // fragment's callback methods through the activity's callback manager, which
        // onActivityResult feeds.
        LoginButton authButton = (LoginButton) v.findViewById(R.id.authButton);
        authButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        authButton.setFragment(this);
        authButton.registerCallback(getMainActivity().getCallbackManager(), this);

        return v;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        IWLogs.i(TAG, "Facebook login success");
        // Only the access token is used here; the profile is fetched separately before any server
        // login.
        getFacebookUser(loginResult.getAccessToken());
    }

    /**
     * This method calls facebook graph request to obtain the profile of a user
     *
     * @param access_token facebook access token
     */
    private void getFacebookUser(AccessToken access_token) {

        // When the request finishes, the callback hands the profile JSON to
        // onFacebookProfileObtained, which checks it for null.
        GraphRequest request = GraphRequest.newMeRequest(access_token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                onFacebookProfileObtained(jsonObject);

            }
        });
        Bundle parameters = new Bundle();
        // Limits the returned profile to these fields; the handler reads id, first_name, last_name
        // and email.
        parameters.putString("fields", "id,name,first_name,last_name,email");
        request.setParameters(parameters);
        // Runs asynchronously, so the login continues from the callback rather than from this
        // method.
        request.executeAsync();

    }

    /**
     * After all fields are received fire login request to server
     *
     * @param jsonObject contains facebook profile data
     */
    private void onFacebookProfileObtained(JSONObject jsonObject) {

        // getString throws on a missing key such as first_name or last_name; that lands in the
        // catch, which logs out of Facebook.
        try {
            if (jsonObject != null) {
                // A profile without an email cannot be used, so the Facebook session is ended and
                // a dialog tells the user why.
                if (jsonObject.has("email") && !TextUtils.isEmpty(jsonObject.getString("email"))) {
                    // The server password is the Facebook id placed between two fixed strings, so
                    // the same Facebook account produces the same password on every login.
                    String pass = "dfgoj" + jsonObject.getString("id") + "asdffgh";
                    Log.d(TAG, "onFacebookProfileObtained called");
                    String email = jsonObject.getString("email");
                    String fbFirstName = jsonObject.getString("first_name");
                    String fbLastName = jsonObject.getString("last_name");
                    mEmail = email;
                    String preferncesName = ProfileUtils.getProfileName(getActivity());
                    // A stored profile name takes precedence over the Facebook name unless it
                    // equals the literal text "null".
                    if(preferncesName.equals("null")) {
                        mName = fbFirstName + " " + fbLastName;
                    } else {
                        mName = preferncesName;
                    }
                    // Passing the Facebook names makes doUserLogin add the fb_firstname and
                    // fb_lastname parameters.
                    doUserLogin(email, pass, fbFirstName, fbLastName);
                } else {
                    callFacebookLogout();
                    Util.showDialog(getString(R.string.user_login_sign_in_error_dialog_title),
                            getString(R.string.user_login_facebook_no_email),
                            getActivity(), null, getString(R.string.dialog_btn_ok_cap), null, null);
                }
            } else {
                callFacebookLogout();
                IWLogs.e(TAG, "Could not obtain facebook user profile");
            }
        } catch (Exception e) {
            callFacebookLogout();
            IWLogs.e(TAG, "Could not obtain facebook user profile");
            e.printStackTrace();
        }

    }

    @Override
    public void onCancel() {
        // Cancelling leaves the screen as it is; only a warning is logged.
        IWLogs.w(TAG, "Facebook login canceled");
    }

    @Override
    public void onError(FacebookException e) {
        IWLogs.w(TAG, "Facebook login failed");
        e.printStackTrace();
    }

    /**
     * This methods does request to server
     *
     * @param email      User email
     * @param password   User password
     * @param fbFirstName facebook first name
     * @param fbLastName facebook last name
     */
    private void doUserLogin(String email, String password, String fbFirstName, String fbLastName) {

        // A LinkedHashMap keeps the parameters in the order they are put.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("email", email);
        // The password is sent twice: as its MD5 hex digest and as the given text.
        params.put("password", getMD5(password));
        params.put("passwordDecode", password);
        // mName must be set before this call; both the form path and the Facebook path set it
        // first.
        params.put("name", mName);
        params.put("familyId", getString(R.string.family_id));

        // The Facebook name keys appear only for Facebook logins, because the form passes null for
        // both.
        if (fbFirstName != null) {
            params.put("fb_firstname", fbFirstName);
        }

        if (fbLastName != null) {
            params.put("fb_lastname", fbLastName);
        }

        // The reply arrives later through OnFragmentReceivedResponse, since this fragment is
        // passed as the listener.
        new IWaiterRequest(IWaiterRequest.ID_USER_LOGIN, params, this, getActivity()).makeRequest();

    }

    /**
     * Converts source string to its hex MD5 digest
     *
     * @param source source string
     * @return result string
     */
    private static String getMD5(String source) {
        // Stays empty and is returned as such if no MD5 provider is available.
        String MD5 = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes encodes with the platform default charset, so the digest of non-ASCII text
            // depends on it.
            md.update(source.getBytes());
            byte byteData[] = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte aByteData : byteData) {
                // Masking with 0xff maps a negative byte into 0 to 255. A byte of 0x0A gives "a",
                // which the loop pads to "0a", so each of the 16 digest bytes yields two digits
                // and the result has 32 characters.
                String hex = Integer.toHexString(0xff & aByteData);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            MD5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return MD5;
    }

    /**
     * Method is responsible to handle received response.
     *
     * @param serverResponse server response
     */
    private void onUserLoginResponseReceived(UserLoginResponse serverResponse) {

        // A non-null auth token is the only success check. The user is saved under the email
        // captured before the request, and the credit card request starts the second step.
        if (serverResponse.getAuthToken() != null) {
            ProfileUtils.saveUserByUserLoginResponse(getActivity(), serverResponse, mEmail);
            IWLogs.d(TAG, "onUserLoginResponseReceived called");
            new IWaiterRequest(IWaiterRequest.ID_GET_CREDIT_CARD,
                    null, this, getActivity()).makeRequest();
        } else {
            // Any other reply shows an error dialog whose click listener does nothing, and the
            // form keeps its input.
            Util.showDialog(getString(R.string.user_login_sign_in_error_dialog_title),
                    getString(R.string.user_login_sign_in_error_dialog_content),
                    getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }, getString(R.string.dialog_btn_ok_cap), null, null);
        }
    }

    /**
     * Handles received credit card response, put credit card to preferences
     *
     * @param serverResponse response
     */
    private void onCreditCardResponseReceived(GetCreditCardResponse serverResponse) {
        IWLogs.d(TAG, "onCreditCardResponseReceived() called");

        // Only the masked card number is stored, and navigation follows whether or not a card is
        // found.
        if (serverResponse.isCardFound()) {
            ProfileUtils.saveCreditCardToPreferences(getActivity(), serverResponse.getCreditCard().getMaskedCard());
            IWLogs.d(TAG, "Credit card = " + serverResponse.getCreditCard().getMaskedCard());
        } else {
            IWLogs.d(TAG, "Credit card is not added");
        }

        goToTheNextFragment();
    }

    /**
     * Obtain application instance and get next fragment id.
     */
    private void goToTheNextFragment() {
        // The id of the screen to show after login is read from the application object.
        IWaiterApplication application = ((IWaiterApplication) getActivity().getApplication());
        int fragmentId = application.getNextFragmentId();
        // Email and password are cleared before leaving; the name field is left as it is.
        mEmailEt.setText("");
        mPasswordEt.setText("");
        IWLogs.d(TAG, "goToTheNextFragment() called fragment id = " + fragmentId);
        ((MainActivity) getActivity()).showFragment(fragmentId);
    }

    /**
     * Method is responsible to understand what kind of ServerResponse was received and handle it accordingly
     *
     * @param serverResponse server response
     */
    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {

        IWLogs.d(TAG, "OnFragmentReceivedResponse called");

        // Two separate checks route each reply type to its own handler; the login handler's card
        // request later comes back through this same method.
        if (serverResponse instanceof UserLoginResponse) {
            onUserLoginResponseReceived((UserLoginResponse) serverResponse);
        }

        if (serverResponse instanceof GetCreditCardResponse) {
            onCreditCardResponseReceived((GetCreditCardResponse) serverResponse);
        }

    }

    /**
     * Ends the Facebook SDK session; it is called on each path where the Facebook profile cannot
     * be used.
     */
    public void callFacebookLogout() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        IWLogs.e(TAG, "onResume() was called!");
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the keyboard for both text fields when the fragment pauses.
        Util.hideKeyboard(getActivity(),mEmailEt);
        Util.hideKeyboard(getActivity(), mPasswordEt);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the shared Facebook callback manager, which routes the
        // login outcome to onSuccess, onCancel or onError.
        getMainActivity().getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }
}
