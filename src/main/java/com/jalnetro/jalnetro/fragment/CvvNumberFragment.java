/*
 * Asks for the card's three-digit CVV before a card order is placed, and shows the stored card
 * number masked down to its last four digits. Continue, or Done/Enter on the keyboard, checks the
 * length and passes the CVV to SelectPaymentMethodFragment.sendNewOrderRequest together with this
 * fragment, which implements the response listener. A CreateOrderResponse that arrives through
 * OnFragmentReceivedResponse is handled by onOrderWasCreated. Success resets the order state kept
 * in the application and opens the thank-you screen; CVV and duplicate gateway rejections get
 * dialogs, and any other error gets a toast. The field is emptied on pause and again on resume.
 */
package com.jalnetro.jalnetro.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.PaymentMethodBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.listeners.OnSwipeTouchListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.CreateOrderResponse;

public class CvvNumberFragment extends BaseFragment implements OnBackButtonPressedListener,
		OnFragmentReceivedResponseListener {

	private View rootView;
	private TextView mContinueBtn;
	private EditText mCvvNumEt;

	private static final String TAG = "CvvNumberFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.cvv_code_fragment_layout, container, false);

		TextView cardNumber = (TextView) rootView.findViewById(R.id.cvv_card_number);
		String cardNumberFromPrefs = ProfileUtils.getProfileIWaiterCCNumber(getActivity());
		// Requires at least four characters. For example, a stored "1234567890123456" is shown as
		// "**** **** **** 3456".
		if (cardNumberFromPrefs != null) {
			cardNumber.setText("**** **** **** " 
					+ cardNumberFromPrefs.substring(cardNumberFromPrefs.length() - 4, cardNumberFromPrefs.length()));
		} else {
			cardNumber.setText(getString(R.string.cvv_cant_get_card));
			IWLogs.e(TAG, "Can't get the card number");
		}

		mContinueBtn = (Button) rootView.findViewById(R.id.cvv_num_continue_btn);
		mCvvNumEt = (EditText) rootView.findViewById(R.id.cvv_num_et1);
		// Done/Enter on the keyboard goes through the debounced listener below, while the Continue
		// button calls onContinueClicked directly.
		mCvvNumEt.setOnEditorActionListener(new OnCvvEditorActionListener());
		mCvvNumEt.setTypeface(Typeface.MONOSPACE);

		setTypeFace(rootView);

		mContinueBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onContinueClicked();
			}
		});

		// Only the root layout listens for the right swipe that goes back.
		LinearLayout root = (LinearLayout) rootView.findViewById(R.id.cvv_root);
		root.setOnTouchListener(new OnSwipeTouchListener() {
			@Override
			public void onSwipeRight() {
				onBackButtonPressed();
			}
		});

		return rootView;
	}

	private boolean onContinueClicked() {
		boolean handled = false;
		// Accepts exactly three characters. "12" or "1234" only shows a toast and sends nothing.
		// The boolean result tells the editor listener whether a request went out.
		if ((mCvvNumEt.getText().length() == 3)) {
			String cvv = mCvvNumEt.getText().toString();
			// Sends the CVV with the card payment type and null as the last argument.
			SelectPaymentMethodFragment.sendNewOrderRequest(getActivity(), this, cvv, getApplication(), 
					PaymentMethodBean.CARD_PAYMENT_METHOD_TYPE, null);
			handled = true;
		} else {
			Toast.makeText(getActivity(), getString(R.string.cvv_enter_cvv), Toast.LENGTH_LONG).show();
		}
		return handled;
	}

	public static CvvNumberFragment newInstance() {
		CvvNumberFragment fragment = new CvvNumberFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the CVV when leaving, so it is not kept in the view while the fragment is paused.
		mCvvNumEt.getText().clear();
		Util.hideKeyboard(getActivity(), mCvvNumEt);
	}

	@Override
	public void onResume() {
		// Clears and focuses the field, then forces the soft keyboard open so typing can start at
		// once; onPause hides it again.
		mCvvNumEt.setText("");
		mCvvNumEt.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		super.onResume();
	}

	private void setTypeFace(View view) {
		TextView typeInTv = (TextView) view.findViewById(R.id.cvv_type_in_text);
		Typeface mDaxCompactRegular = IWaiterFonts.get(getActivity()).getDaxCompactRegular();
		typeInTv.setTypeface(mDaxCompactRegular);

		TextView cardNumberTv = (TextView) view.findViewById(R.id.cvv_card_number);
		cardNumberTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

		mContinueBtn.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
		((TextView) view.findViewById(R.id.cvv_back_of_the_card)).setTypeface(mDaxCompactRegular);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackButtonPressed() {
		IWLogs.e(TAG, "onBackButtonPressed()");
		// Goes back to whichever fragment id the application recorded as previous, not to a fixed
		// screen.
		getMainActivity().showFragment(getApplication().getPreviousFragmentId());
	}

	private void onOrderWasCreated(CreateOrderResponse response) {

			// On success, empties the ordered menu, the ordered ids and the restaurant list, and
			// puts the order options back to their starting values.
			if (response.isResultIsOK()) {
				getApplication().getOrderedMenu().clear();
				getApplication().getOrderedIds().clear();
				getApplication().getRestaurantList().clear();
				getApplication().setAdditionalInfo(null);
				getApplication().setZeroQuantityInMenu();
				getApplication().setOrderList(null);
				getApplication().setWantDelivery(false);
				getApplication().setUserPressChooseTimeButton(false);
				getApplication().setUserPressAssapButton(true);
				getApplication().setWantTakeaway(true);
				// Pickup hour and minute both go back to -1, in step with the ASAP choice set
				// above.
				getApplication().setPickUpHour(-1);
				getApplication().setPickUpMinute(-1);
				getApplication().setGetRestaurantMenuResponse(null);
				// Enables the main activity's countdown before the thank-you screen is shown.
				getMainActivity().setCountDownEnabled(true);
				getMainActivity().showFragment(FragmentOptions.ID_THANK_YOU_FOR_ORDER_FRAGMENT);
			} else if (response.getErrorString().equals("Gateway Rejected: cvv")) {
				wrongCvvDialog();
				mCvvNumEt.setText("");
			} else if (response.getErrorString().equals("Gateway Rejected: duplicate")) {
				// The OK button's listener is empty, so pressing it only closes the dialog.
				Util.showDialog(getString(R.string.cvv_oops), getString(R.string.cvv_several_times_order_msg),
						getActivity(), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}, getString(R.string.dialog_btn_ok_cap), null, null);
			} else {
				Toast.makeText(getActivity(), getString(R.string.cvv_error_msg_prefix) + ": " + response.getErrorString(),
						Toast.LENGTH_LONG).show();
			}

	}

	@Override
	public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
		// Response types other than CreateOrderResponse are ignored here.
		if (serverResponse instanceof CreateOrderResponse) {
			onOrderWasCreated((CreateOrderResponse) serverResponse);
		}
	}

	// Ignores repeated editor actions for 500 ms after one has been handled
	private class OnCvvEditorActionListener implements TextView.OnEditorActionListener {

		/**
		 * Set when an action is handled and reset by a runnable posted 500 ms later; actions that
		 * arrive in between fall into the else branch and return false.
		 */
		private boolean isClicked = false;

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			boolean handled = true;
			// IME_ACTION_DONE comes from the soft keyboard's action key, and IME_NULL from
			// pressing Enter.
			if (!isClicked && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)) {
				isClicked = true;
				mCvvNumEt.postDelayed(new Runnable() {
					@Override
					public void run() {
						isClicked = false;
					}
				}, 500);
				// Inverts the result: a length the check rejects returns true and consumes the
				// action, while a sent request returns false and leaves the event to the default
				// handling.
				handled = CvvNumberFragment.this.onContinueClicked() ? false : true;
			} else {
				handled = false;
			}
			return handled;
		}
	}

	private void wrongCvvDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setMessage(getString(R.string.cvv_wrongcvv_dialog_title));
		dialogBuilder.setPositiveButton(getString(R.string.cvv_wrongcvv_positive_btn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCvvNumEt.requestFocus();
					}
				});
		AlertDialog alert = dialogBuilder.create();
		alert.show();

		// The message and button views are looked up only after show(), because the dialog's views
		// are available only once it has been shown.
		TextView message = (TextView) alert.findViewById(android.R.id.message);
		message.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
		message.setGravity(Gravity.CENTER);
		message.setTextColor(Color.parseColor("#c82511"));

		// android.R.id.button1 is the dialog's positive button, here the try-again button;
		// setTextSize(24) is in scaled pixels.
		Button tryAgainBtn = (Button) alert.findViewById(android.R.id.button1);
		tryAgainBtn.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
		tryAgainBtn.setTextSize(24);
	}

}
