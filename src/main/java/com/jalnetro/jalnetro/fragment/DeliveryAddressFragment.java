/*
 * Collects the telephone, address and postcode for a delivery order, then stores them in the
 * profile, the application state and a local history. The postcode works in one of two modes,
 * chosen by whether mDeliveryPrices is empty: a spinner of priced postcodes, or a free-text field
 * that uses the restaurant's flat delivery fee. onCreateView loads the price list and the history,
 * builds the views, chains keyboard actions across the fields and then pre-fills them from the
 * profile. onValidate either sends a user-info update first, when the postcode changed, and moves
 * on once OnFragmentReceivedResponse reports success, or moves straight to the new-order screen.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.adapters.DeliveryPriceSpinnerAdaper;
import com.jalnetro.jalnetro.beans.DeliveryPriceBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.other.DeliveryAddressesHistory;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.UpdateUserInfoResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeliveryAddressFragment extends BaseFragment implements
		OnBackButtonPressedListener,OnFragmentReceivedResponseListener {

	/**
	 * Log tag for the IWLogs calls in this fragment.
	 */
	private static final String TAG = "DeliveryAddressFragment";
	private View mInflaterView;
	private TextView mValidateTv, mPriceForDelivery;
	private AutoCompleteTextView mDeliveryTelephoneEt, mDeliveryAddressEt,
			mDeliveryPostcodeEt;
	private Spinner mDeliveryPostcodeSpinner;

	private TextView mOverviewNavigationStack, mTimeNavigationStack,
			mAdressNavigationStack, mCheckoutNavigationStack;
	private ImageView mCurrentPositionInStack, mCurrentPositionTick;
	private DeliveryPriceSpinnerAdaper mAdapter;

	/**
	 * Loaded in onCreateView, it feeds the three autocomplete lists and is appended and saved to
	 * file on every successful validation.
	 */
	private DeliveryAddressesHistory mHistoryHelper;

	/**
	 * Decides the postcode mode everywhere through isHasDeliveryPrices: non-empty means spinner,
	 * empty means free text with the flat fee.
	 */
	private ArrayList<DeliveryPriceBean> mDeliveryPrices;

	private FrameLayout mDeliverySpinnerFl;

	/**
	 * Arguments are an empty bundle, so the fragment takes all of its data from the application
	 * and the profile.
	 */
	public static DeliveryAddressFragment newInstance() {

		DeliveryAddressFragment fragment = new DeliveryAddressFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		IWLogs.d(TAG, "onCreateView called");

		// Must be loaded before initPostcodes and setupautoFill, because both branch on whether
		// this list is empty.
		mDeliveryPrices = getApplication().getRestaurantBean()
				.getDeliveryPrices(true, true);

		mInflaterView = inflater.inflate(
				R.layout.delivery_address_fragment_layout, container, false);
		// Loaded before setupautoFill, which builds the suggestion adapters from it.
		mHistoryHelper = DeliveryAddressesHistory.loadFromFile(getActivity());

		mValidateTv = (TextView) mInflaterView
				.findViewById(R.id.delivery_address_validate_tv);
		mDeliveryTelephoneEt = (AutoCompleteTextView) mInflaterView
				.findViewById(R.id.delivery_address_telephone_et);
		mDeliveryAddressEt = (AutoCompleteTextView) mInflaterView
				.findViewById(R.id.delivery_address_address_et);
		mDeliveryPostcodeEt = (AutoCompleteTextView) mInflaterView
				.findViewById(R.id.delivery_address_postcode_et);
		mPriceForDelivery = (TextView) mInflaterView
				.findViewById(R.id.delivery_price_for_postcode);

		mDeliverySpinnerFl = (FrameLayout) mInflaterView
				.findViewById(R.id.delivery_spinner_fl);

		mDeliveryPostcodeSpinner = (Spinner) mInflaterView
				.findViewById(R.id.delivery_address_postcode_spinner);

		// Keyboard Next moves focus from telephone to address and from address to postcode, where
		// Done triggers validation.
		mDeliveryTelephoneEt
				.setOnEditorActionListener(new CustomEditorActionListener(
						mDeliveryAddressEt));

		mDeliveryAddressEt
				.setOnEditorActionListener(new CustomEditorActionListener(
						mDeliveryPostcodeEt));

		mValidateTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onValidate();
			}
		});

		mDeliveryPostcodeEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onValidate();
					handled = true;
				}
				return handled;
			}
		});

		// initPostcodes must run before setupautoFill, since setPostcode uses mAdapter in spinner
		// mode and mAdapter is only created here.
		initPostcodes();
		createStackNavigationMenu();
		setupFonts(mInflaterView);
		setupautoFill();

		return mInflaterView;
	}

	private void setupFonts(View rootView) {
		Typeface font = IWaiterFonts.get(getActivity()).getDaxCompactRegular();

		mDeliveryTelephoneEt.setTypeface(font);
		mDeliveryAddressEt.setTypeface(font);
		mDeliveryPostcodeEt.setTypeface(font);

		mPriceForDelivery.setTypeface(font);

		// Shows the history suggestions as soon as an empty field gains focus.
		mDeliveryPostcodeEt.setOnFocusChangeListener(new OnEditTextFocused());
		mDeliveryTelephoneEt.setOnFocusChangeListener(new OnEditTextFocused());
		mDeliveryAddressEt.setOnFocusChangeListener(new OnEditTextFocused());

		((TextView) rootView
				.findViewById(R.id.delivery_address_telephone_tv))
				.setTypeface(font);
		((TextView) rootView
				.findViewById(R.id.delivery_address_address_tv))
				.setTypeface(font);
		((TextView) rootView
				.findViewById(R.id.delivery_address_postcode_tv))
				.setTypeface(font);

		((TextView) rootView
				.findViewById(R.id.delivery_address_title_tv)).setTypeface(IWaiterFonts
						.get(getActivity()).getDaxCompactMedium());

		mValidateTv.setTypeface(IWaiterFonts.get(getActivity())
				.getDaxCompactMedium());
	}

	private void createStackNavigationMenu() {
		mOverviewNavigationStack = (TextView) mInflaterView
				.findViewById(R.id.stack_activities_menu);
		mTimeNavigationStack = (TextView) mInflaterView
				.findViewById(R.id.stack_activities_time);
		mAdressNavigationStack = (TextView) mInflaterView
				.findViewById(R.id.stack_activities_place);
		mCheckoutNavigationStack = (TextView) mInflaterView
				.findViewById(R.id.stack_activities_checkout);

		setTypefaceNavigationMenu();

		mCurrentPositionInStack = (ImageView) mInflaterView
				.findViewById(R.id.iv_place_navigation_stack);
		mCurrentPositionTick = (ImageView) mInflaterView
				.findViewById(R.id.iv_tick_place);

		// Marks the address step of the step indicator as current by showing its tick and hiding
		// the position marker.
		mCurrentPositionTick.setVisibility(View.VISIBLE);
		mCurrentPositionInStack.setVisibility(View.INVISIBLE);

	}

	private void setTypefaceNavigationMenu() {
		mOverviewNavigationStack.setTypeface(IWaiterFonts.get(getActivity())
				.getDaxCompactMedium());
		mTimeNavigationStack.setTypeface(IWaiterFonts.get(getActivity())
				.getDaxCompactMedium());
		// The address step is bold and the other steps are medium, which highlights the current
		// step.
		mAdressNavigationStack.setTypeface(IWaiterFonts.get(getActivity())
				.getDaxCompactBold());
		mCheckoutNavigationStack.setTypeface(IWaiterFonts.get(getActivity())
				.getDaxCompactMedium());
	}

	/**
	 * Shows either the spinner or the free-text field with its fixed price line, never both, and
	 * builds the spinner adapter only in spinner mode.
	 */
	private void initPostcodes() {

		if (!isHasDeliveryPrices()) {
			mDeliveryPostcodeSpinner.setVisibility(View.GONE);
			mDeliverySpinnerFl.setVisibility(View.GONE);
			mDeliveryPostcodeEt.setVisibility(View.VISIBLE);
			mPriceForDelivery.setVisibility(View.VISIBLE);

		} else {
			mDeliverySpinnerFl.setVisibility(View.VISIBLE);
			mDeliveryPostcodeSpinner.setVisibility(View.VISIBLE);
			mPriceForDelivery.setVisibility(View.GONE);
			mDeliveryPostcodeEt.setVisibility(View.GONE);

			mAdapter = new DeliveryPriceSpinnerAdaper(getMainActivity(),
					mDeliveryPrices,
					IWaiterFonts.get(getActivity()).getDaxCompactRegular(), 18);

			mAdapter.setDropDownViewResource(R.layout.delivery_price_spinner_dropdown_item);
			mDeliveryPostcodeSpinner.setAdapter(mAdapter);
		}
	}

	private boolean isHasDeliveryPrices() {
		return !mDeliveryPrices.isEmpty();
	}

	/**
	 * In spinner mode the postcode is looked up in the adapter. If it is missing, the lookup
	 * failure is logged and a non-empty postcode is passed to addZeroPostCode, while the current
	 * selection is left as it was. In free-text mode the text is set, and the price line shows the
	 * currency, a space and the flat fee converted to cents and formatted.
	 */
	private void setPostcode(String postcode) {

		if (isHasDeliveryPrices()) {
			int idx = mAdapter.getIdxByPostcode(postcode);
			if (idx < 0){
				IWLogs.e(TAG, "Could not find postcode: "+ postcode +" in: " + TextUtils.join(", ", mAdapter.getDeliveryPrices()));
				if(!TextUtils.isEmpty(postcode)) {
					mAdapter .addZeroPostCode(postcode);
				}
			}else {
				mDeliveryPostcodeSpinner.setSelection(idx);
			}
		} else {
			mDeliveryPostcodeEt.setText(postcode);
			String deliveryPrice = getApplication().getRestaurantBean()
					.getCurrency()
					+ " "
					+ Util.priceInCentsToString(Util.doubleToCents(getApplication()
							.getRestaurantBean().getDeliveryFee()));
			mPriceForDelivery.setText(deliveryPrice);
		}

	}

	/**
	 * In spinner mode the value comes from the selected bean, so whatever the user typed is
	 * ignored. In free-text mode it is the raw field text, untrimmed.
	 */
	private String getPostcode() {
		String postcode = null;
		if (isHasDeliveryPrices()) {
			postcode = ((DeliveryPriceBean) mDeliveryPostcodeSpinner
					.getSelectedItem()).getZipCode();
		} else {
			postcode = mDeliveryPostcodeEt.getText().toString();
		}
		return postcode;
	}

	/**
	 * The zip check takes priority over empty fields. For example, an empty phone with a selected
	 * bean whose restaurant id is 0 gives the wrong-postcode dialog, not the generic verify error.
	 * The generic error appears only when the zip is available but some field is blank.
	 */
	private void onValidate() {
		if (fieldsValidated() && isZipCodeAvailable()) {

			String code = getPostcode();
			String addr = mDeliveryAddressEt.getText().toString();
			String phone = mDeliveryTelephoneEt.getText().toString();

			// The typed phone and address go into the profile only when it has none yet, so
			// existing profile values are never overwritten here.
			if (Util.isEmptyProfileString(ProfileUtils.getProfilePhone(getActivity()))) {
				ProfileUtils.saveProfilePhone(getActivity(), phone);
			}

			if (Util.isEmptyProfileString(ProfileUtils.getProfileAddress(getActivity()))) {
				ProfileUtils.saveProfileAddress(getActivity(), addr);
			}
			
			// Run before the application state is set; a true result means the server copy of the
			// profile must be updated before moving on.
			final boolean updateProfile = savePostCodeInProfile(code);

			getApplication().setDeliveryPostcode(code);
			getApplication().setDeliveryAddress(addr);
			getApplication().setDeliveryTelephone(phone);

			// The price here matches what the user saw: the selected bean's price in spinner mode,
			// otherwise the restaurant's flat fee.
			if (isHasDeliveryPrices()) {
				DeliveryPriceBean bean = (DeliveryPriceBean) mDeliveryPostcodeSpinner
						.getSelectedItem();
				getApplication().setDeliveryPrice(bean.getPrice());
			} else {
				getApplication()
						.setDeliveryPrice(
								getApplication().getRestaurantBean()
										.getDeliveryFee());
			}

			mHistoryHelper.addToHistory(addr, phone, code);
			mHistoryHelper.saveToFile(getActivity());

			Util.hideKeyboard(getActivity(), mDeliveryPostcodeEt);
			Util.hideKeyboard(getActivity(), mDeliveryAddressEt);
			Util.hideKeyboard(getActivity(), mDeliveryTelephoneEt);
			
			// The request sends the profile's name, address and phone, which may differ from the
			// typed ones if the profile already held values. Navigation then waits for
			// OnFragmentReceivedResponse.
			if(updateProfile){
				  Map<String, Object> params = new LinkedHashMap<String, Object>();
				  params.put("name", ProfileUtils.getProfileName(getActivity()));
				  params.put("address", ProfileUtils.getProfileAddress(getActivity()));
				  params.put("phone", ProfileUtils.getProfilePhone(getActivity()));
				  params.put("postcode", code);
				  
				  Util.addDeviceInfoToParams( params);
				  new IWaiterRequest(IWaiterRequest.ID_UPDATE_USER_INFO, params, DeliveryAddressFragment.this, getActivity()).makeRequest();
			}else{
				gotoNextScreen();
			}

		} else if (!isZipCodeAvailable()) {

			// Yes clears the delivery choice and returns to the delivery/takeaway screen; No opens
			// the restaurant main menu.
			Util.showDialog(
					getString(R.string.dilog_error_title),
					getString(R.string.delivery_dialog_wrong_postcode_first_part) + 
					getPostcode() + 
					getString(R.string.delivery_dialog_wrong_postcode_second_part),
					getActivity(),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							getApplication().setWantDelivery(false);
							onBackButtonPressed();
						}
					}, getString(R.string.dialog_btn_yes_cap),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							getMainActivity().showFragment(FragmentOptions.ID_RESTAURANT_MAIN_MENU_FRAGMENT);
						}
					}, getString(R.string.dialog_btn_no_cap));

		} else {
			// Shown when the zip is available but a field is blank; the OK listener performs no
			// action.
			Util.showDialog(
					getString(R.string.dilog_error_title),
					getString(R.string.delivery_address_verify_error_msg),
								getActivity(), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							},
							getString(R.string.dialog_btn_ok_cap), null, null);
		}
	}
	
	/**
	 * Calls equals on the stored profile postcode, so that stored value must be non-null. It
	 * writes the new postcode to the profile only when it differs.
	 */
	private boolean savePostCodeInProfile(String postcode){
		boolean updateProfile = false;
		if (!ProfileUtils.getProfilePostcode(getActivity()).equals(postcode)) {
			//postcode changed: save it in profile and flag a profile update
			ProfileUtils.saveProfilePostcode(getActivity(), postcode);
			updateProfile = true;
		}
		return updateProfile;
	}
	
	private void gotoNextScreen(){
		getMainActivity().showFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
	}

	/**
	 * Consumes only IME_ACTION_NEXT, moving focus to the given view; any other action returns
	 * false so the default handling still runs.
	 */
	private class CustomEditorActionListener implements TextView.OnEditorActionListener {

		private final View mNextView;

		private CustomEditorActionListener(View nextView) {
			mNextView = nextView;
		}
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				mNextView.requestFocus();
				handled = true;
			}
			return handled;
		}
	}

	/**
	 * Runs from onCreateView and again from onViewStateRestored, so profile values replace any
	 * text the system restored into the fields.
	 */
	private void setupautoFill() {

		String address = ProfileUtils.getProfileAddress(getActivity());
		String phone = ProfileUtils.getProfilePhone(getActivity());
		String postcode = ProfileUtils.getProfilePostcode(getActivity());

		mDeliveryAddressEt.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, mHistoryHelper
						.getAddresses()));

		mDeliveryTelephoneEt.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, mHistoryHelper.getPhones()));

		mDeliveryPostcodeEt.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, mHistoryHelper
						.getPostcodes()));

		// Fields are cleared explicitly when the profile value is empty, so no restored text
		// survives.
		if (!Util.isEmptyProfileString(phone)) {
			mDeliveryTelephoneEt.setText(phone);
		} else {
			mDeliveryTelephoneEt.setText("");
		}

		if (!Util.isEmptyProfileString(address)) {
			mDeliveryAddressEt.setText(address);
		} else {
			mDeliveryAddressEt.setText("");
		}

		// An empty postcode in spinner mode is logged as not found but never added to the adapter.
		if (!Util.isEmptyProfileString(postcode)) {
			setPostcode(postcode);
		} else {
			setPostcode("");
		}
	}

	/**
	 * Values are trimmed first, so a field holding only spaces, such as "  ", counts as empty.
	 */
	private boolean fieldsValidated() {
		return !mDeliveryTelephoneEt.getText().toString().trim().isEmpty()&&
				!mDeliveryAddressEt.getText().toString().trim().isEmpty() &&
				!getPostcode().trim().isEmpty() ;
	}

	/**
	 * Free-text mode always passes. In spinner mode, a selected bean with restaurant id 0 fails
	 * and any other id passes.
	 */
	private boolean isZipCodeAvailable() {
		boolean res = true;
		if (isHasDeliveryPrices()) {
			DeliveryPriceBean bean = (DeliveryPriceBean) mDeliveryPostcodeSpinner
					.getSelectedItem();
			res = bean.getRestaurantId() != 0;
		}
		return res;
	}

	/**
	 * Leaves delivery entirely: it returns to the delivery/takeaway choice and clears the
	 * want-delivery flag.
	 */
	@Override
	public void onBackButtonPressed() {
		getMainActivity().showFragment(FragmentOptions.ID_DELIVERY_TAKEAWAY_FRAGMENT);
		getApplication().setWantDelivery(false);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Reapplies the profile values after the framework restores view state.
		setupautoFill();
	}
	
	/**
	 * On failure the user stays on this screen. The new postcode is already in the local profile,
	 * so the next validation with the same postcode skips the request and goes straight to the
	 * next screen.
	 */
	private void onUserInfoUpdated(UpdateUserInfoResponse response){
		if(response.isResultIsOK()){
			gotoNextScreen();
		}else{
			Util.showDialog(
					getString(R.string.dilog_error_title),
					getString(R.string.dilog_connection_error_msg),
								getActivity(), 
								new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {}
					},
					getString(R.string.dialog_btn_ok_cap), null, null, Util.RED);
		}
	}

	/**
	 * Only UpdateUserInfoResponse is handled; any other response type is ignored.
	 */
	@Override
	public void OnFragmentReceivedResponse(ServerResponse response) {
		if(	response instanceof UpdateUserInfoResponse){
			onUserInfoUpdated((UpdateUserInfoResponse)response);
		}
	}
	
	/**
	 * onFocusChange casts the view to AutoCompleteTextView, so it must only be set on such fields,
	 * as in setupFonts. The TextWatcher callbacks have empty bodies.
	 */
	private class OnEditTextFocused implements View.OnFocusChangeListener,
			TextWatcher {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			AutoCompleteTextView tv = ((AutoCompleteTextView) v);
			if (hasFocus && tv.getText().length() == 0) {
				tv.showDropDown();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}
}
