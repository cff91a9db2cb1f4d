/*
 * Shows the user's stored profile in editable fields and sends changes to the server. The fields
 * are email, name, address, phone and, when the restaurant delivers, postcode. onCreateView wires
 * the views and requests the restaurant's postcodes, and each onResume refills the fields from the
 * saved profile and computes a completion percentage. When the postcodes arrive, the autocomplete
 * list is rebuilt. If the profile is then incomplete and the user did not come from the thank-you
 * screen, a dialog offers to finish it. The OK button checks the phone and posts the fields; on
 * success it saves them locally and returns to the previous screen.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.adapters.MyProfilePostCodesSpinnerAdaper;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.listeners.OnSwipeTouchListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.GetRestaurantZipCodesByIdResponse;
import com.jalnetro.jalnetro.response.UpdateUserInfoResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fragment to show and allow to update current user info
 *
 * 
 */
public class MyProfileFragment extends BaseFragment implements OnBackButtonPressedListener, OnFragmentReceivedResponseListener {

    private static final String TAG = "MyProfileFragment";

    /**
     * These views are looked up once in onCreateView and reused by fillProfile, the OK handler and
     * onUserInfoUpdated.
     */
    private TextView mEmailTv;
    private Button mOkBtn;
    private EditText mMyProfileNameEt;
    private EditText mMyProfileAddressEt;
    private EditText mMyProfilePhoneEt;
    private MyProfilePostCodesSpinnerAdaper mAdapter;
    private AutoCompleteTextView mProfilePostcodeTv;
    /**
     * Starts empty and is replaced by a new list when the postcode reply arrives, not filled in
     * place.
     */
    private ArrayList<String> mPostCodes = new ArrayList<String>();
    private View mMyProfilePostcodeLayout;

    /**
     * False until the postcode reply is handled. showProfileCompleteDialog waits for it, so
     * onResume alone cannot show the dialog before the postcodes load.
     */
    private boolean isPostCodesLoaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	IWLogs.d(TAG, "onCreateView() called");
	View v = inflater.inflate(R.layout.my_profile_fragment_layout,
		container, false);

	TextView myProfileTv = (TextView) v.findViewById(R.id.my_profile_title_tv);
	myProfileTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
	mEmailTv = (TextView) v.findViewById(R.id.my_profile_email_tv);
	mOkBtn = (Button) v.findViewById(R.id.my_profile_ok_btn);
	mEmailTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
	mMyProfileNameEt = (EditText) v.findViewById(R.id.my_profile_name_et);
	mMyProfileNameEt.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
	mMyProfileAddressEt = (EditText) v.findViewById(R.id.my_profile_address_et);
	mMyProfileAddressEt.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
	mMyProfilePhoneEt = (EditText) v.findViewById(R.id.my_profile_phone_et);
	mMyProfilePhoneEt.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
	mProfilePostcodeTv = (AutoCompleteTextView ) v.findViewById(R.id.my_profile_postcode_autocomplete);
	mProfilePostcodeTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
	mMyProfilePostcodeLayout = v.findViewById(R.id.my_profile_postcode_ll);
	
	mOkBtn.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

	TextView nameTv = (TextView) v.findViewById(R.id.my_profile_name_tv);
	nameTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
	TextView addressTv = (TextView) v.findViewById(R.id.my_profile_address_tv);
	addressTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
	TextView postTv = (TextView) v.findViewById(R.id.my_profile_postcode_tv);
	postTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
	TextView phoneTv = (TextView) v.findViewById(R.id.my_profile_phone_tv);
	phoneTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());


	// A right swipe anywhere on the root acts like back.
	v.findViewById(R.id.my_profile_root_view).setOnTouchListener(
		new OnSwipeTouchListener() {
		    public void onSwipeRight() {
			MyProfileFragment.this.onBackButtonPressed();
		    }
		});

	mOkBtn.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		// The request is sent only when the phone length is in range. Otherwise the field shows an
		// error and nothing is sent.
		if (isTelNumberFilledCorrectly(mMyProfilePhoneEt)) {
		    updateUserInfo(mMyProfileNameEt.getText().toString(),
			    mMyProfileAddressEt.getText().toString(),
			    mMyProfilePhoneEt.getText().toString(),getPostcode());
		}
	    }
	});

	// The request goes out before initPostcodes, which binds the autocomplete to the list held at
	// that moment. The reply handler binds a fresh adapter later.
	getPostCodes();    
	initPostcodes();
	return v;
    }
    
    

    private void initPostcodes() {
	// if the restaurant cannot deliver, the "Post code" field is hidden
	// otherwise the field will show
	if (isDeliveryPossible()) {
	    mMyProfilePostcodeLayout.setVisibility(View.VISIBLE);	    
	    String postcode = ProfileUtils.getProfilePostcode(getActivity());
	    if (Util.isEmptyProfileString(postcode)) {
	    }
		    // The adapter is built on the current mPostCodes list. The reply handler replaces that
		    // field with a new list rather than changing this one, which is why it sets a new
		    // adapter.
		    ArrayAdapter<String> myAutoCompleteAdapter = new ArrayAdapter<String>
		              (getMainActivity(),R.layout.delivery_price_spinner_dropdown_item, mPostCodes);
		mProfilePostcodeTv.setAdapter(myAutoCompleteAdapter);
	} else {
	    // Without delivery the postcode row is removed from the layout, and fillProfile then
	    // leaves postcode out of the total.
	    mMyProfilePostcodeLayout.setVisibility(View.GONE);	    
	}
    }

    private boolean isDeliveryPossible() {
	// Requires a selected restaurant; a null restaurant bean here would throw.
	return getApplication().getRestaurantBean().isCanDelivery();
    }

    private String getPostcode() {		
	    // Returns whatever was typed, which need not be one of the suggested postcodes.
	    return mProfilePostcodeTv.getText().toString();
    }

    
    
    @Override
    public void onResume() {
	IWLogs.d(TAG, "onResume() called");
	// Runs on every resume, so the fields are reloaded from the saved profile and any unsaved
	// edits are overwritten.
	showProfileCompleteDialog();
	super.onResume();

    }

    private void showProfileCompleteDialog() {
	String percentages = fillProfile();
	// All three must hold: the profile is not complete, the user did not arrive from the thank-you
	// screen, and the postcodes are already loaded.
	if (!percentages.equals("100%")
		&& getApplication().getPreviousFragmentId() != FragmentOptions.ID_THANK_YOU_FOR_ORDER_FRAGMENT
		&& isPostCodesLoaded) {
	    String message = getString(R.string.my_profile_complete_msg_prefix) + " " + percentages + " "
		    + getString(R.string.my_profile_complete_msg_suffix);
	    // The listener paired with the yes label does nothing, which keeps the user here to fill
	    // the profile; the one paired with no goes back.
	    Util.showDialog(null, message, getActivity(), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	    }, getString(R.string.dialog_btn_yes_cap), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    MyProfileFragment.this.onBackButtonPressed();
		}
	    }, getString(R.string.dialog_btn_no_cap));
	}
    }

    public static MyProfileFragment newInstance() {
	MyProfileFragment fragment = new MyProfileFragment();
	Bundle b = new Bundle();
	fragment.setArguments(b);
	return fragment;
    }

    /**
     * Fills the profile fields and returns the filled percentage
     * @return the filled percentage, e.g. "80%"
     */
    private String fillProfile() {
	// Email is only shown, never edited, and always counts as the first filled field, hence the
	// start at 1 below.
	mEmailTv.setText(ProfileUtils.getProfileEmail(getActivity()));
	String name = ProfileUtils.getProfileName(getActivity());
	String address = ProfileUtils.getProfileAddress(getActivity());
	String phone = ProfileUtils.getProfilePhone(getActivity());
	String postcode = ProfileUtils.getProfilePostcode(getActivity());

	IWLogs.d(this.getClass().toString(), name + " " + address + " " + phone);
	byte filledFields = 1;
	if (!Util.isEmptyProfileString(name)) {
	    // Set to 2 rather than incremented. It is the first change after the starting 1, so both
	    // mean the same.
	    filledFields = 2;
	    mMyProfileNameEt.setText(name);
	} else {
	    mMyProfileNameEt.setText("");
	}
	if (!Util.isEmptyProfileString(address)) {
	    filledFields++;
	    mMyProfileAddressEt.setText(address);
	} else {
	    mMyProfileAddressEt.setText("");
	}

	if (!Util.isEmptyProfileString(phone)) {
	    filledFields++;
	    mMyProfilePhoneEt.setText(phone);
	} else {
	    mMyProfilePhoneEt.setText("");
	}
	// Postcode counts only when delivery is possible; otherwise the field is blanked.
	if (isDeliveryPossible() && !Util.isEmptyProfileString(postcode)) {
	    filledFields++;
	    mProfilePostcodeTv.setText(ProfileUtils.getProfilePostcode(getActivity()));
	} else {
	    mProfilePostcodeTv.setText("");
	}

	int totalFields;
	// if delivery is not a choice, postcode field is hidden at all
	// so user cannot fill it. It means that we should calculate
	// percentages without postcode field (now it is 4 mandatory fields
	// instead of 5 fields)
	if (isDeliveryPossible()) {
	    totalFields = 5;
	} else {
	    totalFields = 4;
	}

	// With delivery, filling email, name and phone gives 3*100/5 = "60%". Without delivery, all
	// four filled gives 4*100/4 = "100%", the exact string showProfileCompleteDialog compares
	// against.
	return filledFields * 100 / totalFields + "%";
    }

    private boolean isTelNumberFilledCorrectly(EditText tel) {
	boolean filled = false;
	// Counts characters, not digits, so "12-3" passes. The accepted length is 4 to 15 inclusive.
	if (tel.getText().length() < 4) {
	    tel.setError("Please enter a valid phone number (minimum of 4 digits)");
	} else if (tel.getText().length() > 15) {
	    tel.setError("Please enter a valid phone number (maximum of 15 digits)");
	} else {
	    filled = true;
	}
	return filled;
    }

    @Override
    public void onPause() {
		IWLogs.d(TAG, "onPause() called");	
		super.onPause();
    }

    private void updateUserInfo(String name, String address, String phone,String postCode) {
	// The empty-fields dialog shows only when name, address and phone are all empty. Postcode is
	// not checked, and any one filled field lets the request go.
	if (name.isEmpty() && address.isEmpty() && phone.isEmpty()) {
	    Util.showDialog(getString(R.string.my_profile_dialog_title),
		    getString(R.string.my_profile_epty_fields_msg),
		    getActivity(), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	    }, getString(R.string.dialog_btn_ok_cap), null, null);

	} else {
	    Map<String, Object> params = new LinkedHashMap<String, Object>();
	    params.put("name", name);
	    params.put("address", address);
	    params.put("phone", phone);
	    params.put("postcode", postCode);
	    // Device info is added to the same map before it is sent.
	    Util.addDeviceInfoToParams(params);
	    new IWaiterRequest(IWaiterRequest.ID_UPDATE_USER_INFO, params, this, getActivity()).makeRequest();
	}
    }

    private void getPostCodes() {
	// Reset before the request, so an earlier load's flag cannot let the dialog show before the
	// new postcodes arrive.
	isPostCodesLoaded = false;
	// Sent with null params; the reply is handled in OnFragmentReceivedResponse.
	new IWaiterRequest(IWaiterRequest.ID_GET_RESTAURANT_ZIP_CODES_BY_ID, null, this, getActivity()).makeRequest();
    }

    @Override
    public void onBackButtonPressed() {
	IWLogs.d(TAG, "onBackButtonPressed() called");
	// Skips navigation when the fragment has no activity to switch fragments in.
	if (getActivity() != null) {
	    showPreviousFragment();
	}
    }

    private void showPreviousFragment() {
	int fragmentId = getApplication().getPreviousFragmentId();
	// Returns to the thank-you screen if that is where the user came from, and otherwise to
	// settings.
	if(fragmentId== FragmentOptions.ID_THANK_YOU_FOR_ORDER_FRAGMENT){
	    ((MainActivity) getActivity()).showFragment(FragmentOptions.ID_THANK_YOU_FOR_ORDER_FRAGMENT);
	}else{
	    ((MainActivity) getActivity()).showFragment(FragmentOptions.ID_MY_SETTINGS);
	}
    }

    private void onUserInfoUpdated(UpdateUserInfoResponse response) {
	// Saves the text now in the fields, read again at reply time, rather than the values that were
	// sent.
	if (response.isResultIsOK()) {
	    ProfileUtils.saveUser(getActivity(), mMyProfileNameEt.getText().toString(),
		    mMyProfileAddressEt.getText().toString(),
		    mMyProfilePhoneEt.getText().toString(),getPostcode());
	    showPreviousFragment();	    
	} else {
	    Util.showDialog(getString(R.string.my_profile_dialog_title), 
		    getString(R.string.my_profile_dialog_updating_info_error),
		    getActivity(),
		    new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		    }, getString(R.string.dialog_btn_ok_cap), null, null,
		    Util.RED);
	}

    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
	if (serverResponse instanceof GetRestaurantZipCodesByIdResponse) {
	    // Replaces the list object instead of filling the old one, so a new adapter must be set
	    // below for the autocomplete to see the postcodes.
	    mPostCodes = new ArrayList<String>(Arrays.asList(((GetRestaurantZipCodesByIdResponse) serverResponse).getZipCodes()));
	    String postcode = ProfileUtils.getProfilePostcode(getActivity());
	    if (Util.isEmptyProfileString(postcode)) {
	    }
            ArrayAdapter<String> myAutoCompleteAdapter = new ArrayAdapter<String>
	              (getMainActivity(),R.layout.delivery_price_spinner_dropdown_item, mPostCodes);

	    mProfilePostcodeTv.setAdapter(myAutoCompleteAdapter);

	    // Marked as loaded before the call below, so the completion dialog can now appear.
	    isPostCodesLoaded = true;
	    showProfileCompleteDialog();
	} else if (serverResponse instanceof UpdateUserInfoResponse) {
	    onUserInfoUpdated((UpdateUserInfoResponse) serverResponse);
	}
    }
    
    

}
