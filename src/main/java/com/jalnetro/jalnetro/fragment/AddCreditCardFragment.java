/*
 * Takes a card number, expiry date and CVV, checks them on the device, and sends them to the
 * server through an IWaiterRequest whose reply comes back to OnFragmentReceivedResponse. Removal
 * uses the same route after a confirming dialog. The masked number is built before sending and
 * held in mMaskedCard; only an OK update reply writes it to the profile preferences and moves on
 * to a screen picked from the application's previous fragment id. The saved-card row is read from
 * ProfileUtils each time the view is built and again after a successful removal, and the input
 * fields are wiped on pause and after a successful save.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.braintreegateway.encryption.Braintree;
import com.jalnetro.jalnetro.R;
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
import com.jalnetro.jalnetro.response.RemoveCreditCardResponse;
import com.jalnetro.jalnetro.response.UpdateCreditCardResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adds a credit card to the user's account, or shows the saved one and lets the user remove it.
 * The card fields are sent encrypted with the application's Braintree key; only the masked number
 * is kept on the device.
 */
public class AddCreditCardFragment extends BaseFragment implements OnBackButtonPressedListener,
        OnFragmentReceivedResponseListener {

    private static final String TAG = "AddCreditCardFragment";
    /**
     * Prefix of the stored card; the last four digits are appended, e.g. a number ending 1234
     * becomes "**** **** **** 1234".
     */
    private static final String CARD_MASK = "**** **** **** ";
    /**
     * Minimum digit count once spaces are removed; shorter input fails validation.
     */
    private static final int MIN_CARD_NUMBER_LENGTH = 12;
    private static final int MIN_CVV_LENGTH = 3;

    private View mSavedCardLt;
    private TextView mSavedCardTv;
    private EditText mCardNumberEt;
    private EditText mExpDateEt;
    private EditText mCvvEt;
    // The masked number of the card sent last, saved once the server accepts it.
    private String mMaskedCard;

    /**
     * The arguments bundle is empty; the fragment takes what it needs from the application and the
     * profile.
     */
    public static AddCreditCardFragment newInstance() {
        AddCreditCardFragment fragment = new AddCreditCardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IWLogs.d(TAG, "onCreateView called");
        View v = inflater.inflate(R.layout.add_credit_card_fragment_layout, container, false);

        Typeface daxCompactMedium = IWaiterFonts.get(getActivity()).getDaxCompactMedium();
        Typeface daxCompactRegular = IWaiterFonts.get(getActivity()).getDaxCompactRegular();

        ((TextView) v.findViewById(R.id.add_card_title_tv)).setTypeface(daxCompactMedium);
        ((TextView) v.findViewById(R.id.add_card_enter_card_tv)).setTypeface(daxCompactRegular);

        mSavedCardLt = v.findViewById(R.id.add_card_saved_lt);
        mSavedCardTv = (TextView) v.findViewById(R.id.add_card_saved_card_tv);
        mSavedCardTv.setTypeface(daxCompactMedium);

        mCardNumberEt = (EditText) v.findViewById(R.id.add_card_number_et);
        mExpDateEt = (EditText) v.findViewById(R.id.add_card_exp_date_et);
        mCvvEt = (EditText) v.findViewById(R.id.add_card_cvv_et);
        mCardNumberEt.setTypeface(daxCompactRegular);
        mExpDateEt.setTypeface(daxCompactRegular);
        mCvvEt.setTypeface(daxCompactRegular);

        Button saveBtn = (Button) v.findViewById(R.id.add_card_save_btn);
        saveBtn.setTypeface(daxCompactMedium);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClicked();
            }
        });

        Button removeBtn = (Button) v.findViewById(R.id.add_card_remove_btn);
        removeBtn.setTypeface(daxCompactMedium);
        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRemoveClicked();
            }
        });

        // A right swipe anywhere on the root acts like back; the listener still passes every touch
        // on to the view, so the fields and buttons keep working.
        v.findViewById(R.id.add_card_root).setOnTouchListener(new OnSwipeTouchListener() {
            @Override
            public void onSwipeRight() {
                onBackButtonPressed();
            }
        });

        // Visibility is decided from the profile on every view rebuild, so a card saved or removed
        // elsewhere shows correctly.
        showSavedCard();
        return v;
    }

    /**
     * Shows the saved card with its remove button, or hides both when no card is saved.
     */
    private void showSavedCard() {
        if (ProfileUtils.isCardSaved(getActivity())) {
            String card = ProfileUtils.getProfileIWaiterCCNumber(getActivity());
            mSavedCardTv.setText(getString(R.string.add_card_saved_card, card));
            mSavedCardLt.setVisibility(View.VISIBLE);
        } else {
            mSavedCardLt.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the three fields in screen order; the first one that is empty or too short gets the
     * error and the focus, and nothing is sent.
     */
    private void onSaveClicked() {
        // Spaces are stripped so a number typed in groups, e.g. "1234 5678 9012 3456", becomes 16
        // digits; the date and CVV are only trimmed.
        String number = mCardNumberEt.getText().toString().replace(" ", "");
        String expDate = mExpDateEt.getText().toString().trim();
        String cvv = mCvvEt.getText().toString().trim();

        // isDigitsOnly is true for an empty string, so it is the length check that rejects an
        // empty field.
        if (number.length() < MIN_CARD_NUMBER_LENGTH || !TextUtils.isDigitsOnly(number)) {
            mCardNumberEt.setError(getString(R.string.add_card_wrong_number));
            mCardNumberEt.requestFocus();
        } else if (!isExpDateValid(expDate)) {
            mExpDateEt.setError(getString(R.string.add_card_wrong_exp_date));
            mExpDateEt.requestFocus();
        } else if (cvv.length() < MIN_CVV_LENGTH || !TextUtils.isDigitsOnly(cvv)) {
            mCvvEt.setError(getString(R.string.add_card_wrong_cvv));
            mCvvEt.requestFocus();
        } else {
            // The keyboard is hidden only when all three fields pass; when a field fails, it keeps
            // the focus so it can be corrected.
            Util.hideKeyboard(getActivity(), mCvvEt);
            sendUpdateCreditCardRequest(number, expDate, cvv);
        }
    }

    /**
     * The expiry date is MM/YY with a month from 01 to 12.
     */
    private static boolean isExpDateValid(String expDate) {
        // Only the shape and the month are checked: "13/25" and "1/25" fail, while the year may be
        // any two digits.
        if (!expDate.matches("\\d{2}/\\d{2}")) {
            return false;
        }
        // The regex guarantees two leading digits, so parseInt cannot throw here; "00" parses to 0
        // and fails the range.
        int month = Integer.parseInt(expDate.substring(0, 2));
        return month >= 1 && month <= 12;
    }

    private void sendUpdateCreditCardRequest(String number, String expDate, String cvv) {
        // Built now because the reply only reports success. The number has at least 12 digits at
        // this point, so taking the last four is always in range.
        mMaskedCard = CARD_MASK + number.substring(number.length() - 4);

        // Each field is encrypted on its own with the application's Braintree instance, so the
        // request holds only encrypted card values.
        Braintree braintree = getApplication().getBraintree();
        // LinkedHashMap keeps insertion order: the three card fields first, then whatever the
        // device info adds.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("cardNumber", braintree.encrypt(number));
        params.put("expDate", braintree.encrypt(expDate));
        params.put("cvv", braintree.encrypt(cvv));
        Util.addDeviceInfoToParams(params);

        // This fragment is passed as the listener, so the reply arrives in
        // OnFragmentReceivedResponse.
        new IWaiterRequest(IWaiterRequest.ID_UPDATE_CREDIT_CARD, params, this, getActivity()).makeRequest();
    }

    private void onRemoveClicked() {
        // Only the positive button sends the removal; the negative listener does nothing, so that
        // button just closes the dialog.
        Util.showDialogForRemoveCard(getString(R.string.add_card_remove_dialog_title),
                getString(R.string.add_card_remove_dialog_msg),
                getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendRemoveCreditCardRequest();
                    }
                }, getString(R.string.add_card_remove_dialog_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, getString(R.string.add_card_remove_dialog_no));
    }

    private void sendRemoveCreditCardRequest() {
        // Removal needs no card data; the request carries only the device info.
        Map<String, Object> params = new LinkedHashMap<>();
        Util.addDeviceInfoToParams(params);
        new IWaiterRequest(IWaiterRequest.ID_REMOVE_CREDIT_CARD, params, this, getActivity()).makeRequest();
    }

    private void onCreditCardUpdated(UpdateCreditCardResponse response) {
        if (response.isResultIsOK()) {
            // Only an OK reply persists the masked number; a failed reply leaves the previously
            // saved card unchanged in preferences.
            ProfileUtils.saveCreditCardToPreferences(getApplication(), mMaskedCard);
            IWLogs.d(TAG, "Credit card saved = " + mMaskedCard);
            clearFields();
            // getApplication works without an activity, but switching screens needs one. A reply
            // that arrives after the user has left still saves the card, without navigating.
            if (getActivity() != null) {
                goToTheNextFragment();
            }
        } else {
            IWLogs.w(TAG, "Credit card was not saved: " + response.getErrorString());
            showError(response.getErrorString());
        }
    }

    private void onCreditCardRemoved(RemoveCreditCardResponse response) {
        if (response.isResultIsOK()) {
            // Saving null clears the stored card; showSavedCard below then reads the profile
            // again.
            ProfileUtils.saveCreditCardToPreferences(getApplication(), null);
            IWLogs.d(TAG, "Credit card removed");
            // The row is refreshed only while the view exists; otherwise the next onCreateView
            // rebuilds it from the profile.
            if (getActivity() != null && getView() != null) {
                showSavedCard();
            }
        } else {
            IWLogs.w(TAG, "Credit card was not removed: " + response.getErrorString());
            showError(response.getErrorString());
        }
    }

    private void showError(String error) {
        // A reply that arrives after the user has left the screen has nothing to show it on.
        if (getActivity() == null) {
            return;
        }
        // An empty reason or the literal text "null" falls back to the generic error message.
        String message = TextUtils.isEmpty(error) || error.equals("null")
                ? getString(R.string.add_card_error_msg) : error;
        Util.showDialog(getString(R.string.add_card_error_title), message, getActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, getString(R.string.add_card_ok_btn), null, null);
    }

    /**
     * After a card is saved, settings (8) and the main menu (1) get the user back; any other
     * previous screen means the card was asked for to pay, so the CVV screen (11) places the order.
     */
    private int getNextFragmentId() {
        int previous = getApplication().getPreviousFragmentId();
        // e.g. previous = settings returns settings; previous = the payment method screen is not
        // listed, so it falls through to the CVV screen.
        if (previous == FragmentOptions.ID_MY_SETTINGS || previous == FragmentOptions.ID_RESTAURANT_MAIN_MENU_FRAGMENT) {
            return previous;
        }
        return FragmentOptions.ID_CVV;
    }

    /**
     * Settings (8), the main menu (1) and the payment method screen (16) are recorded as previous
     * when they open this screen. The order overview (6), which opens it for card-only
     * restaurants, is never recorded, so any other previous id leads back to it.
     */
    private int getPreviousFragmentId() {
        int previous = getApplication().getPreviousFragmentId();
        // Unlike getNextFragmentId, this list also takes the payment method screen as a target to
        // return to.
        if (previous == FragmentOptions.ID_MY_SETTINGS || previous == FragmentOptions.ID_RESTAURANT_MAIN_MENU_FRAGMENT
                || previous == FragmentOptions.ID_SELECT_PAYMENT_METHOD) {
            return previous;
        }
        return FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT;
    }

    private void goToTheNextFragment() {
        int fragmentId = getNextFragmentId();
        IWLogs.d(TAG, "goToTheNextFragment() called fragment id = " + fragmentId);
        getMainActivity().showFragment(fragmentId);
    }

    private void clearFields() {
        // The fields are null until onCreateView has run; one check covers all three because they
        // are assigned together.
        if (mCardNumberEt != null) {
            mCardNumberEt.setText("");
            mExpDateEt.setText("");
            mCvvEt.setText("");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The instance is reused, so the card details must not wait in the fields for the next visit.
        clearFields();
        // The keyboard is hidden as the screen goes away; the number field supplies the window
        // token.
        Util.hideKeyboard(getActivity(), mCardNumberEt);
    }

    @Override
    public void onBackButtonPressed() {
        IWLogs.d(TAG, "onBackButtonPressed() called");
        if (getActivity() != null) {
            // The back target depends on where the screen was opened from, not always on settings.
            getMainActivity().showFragment(getPreviousFragmentId());
        }
    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        IWLogs.d(TAG, "OnFragmentReceivedResponse called");
        // Only the two card response types are handled; any other response is ignored.
        if (serverResponse instanceof UpdateCreditCardResponse) {
            onCreditCardUpdated((UpdateCreditCardResponse) serverResponse);
        }
        if (serverResponse instanceof RemoveCreditCardResponse) {
            onCreditCardRemoved((RemoveCreditCardResponse) serverResponse);
        }
    }
}
