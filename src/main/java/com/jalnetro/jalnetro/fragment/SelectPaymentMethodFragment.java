/*
 * Lets the user pick one of the restaurant's payment methods and starts the matching flow: card,
 * cash or MobilePay. The card flow asks the server for a saved card and then opens the CVV screen
 * or the add-card screen. The cash and MobilePay flows build an order in sendNewOrderRequest from
 * state held in IWaiterApplication and post it. Server replies come back through
 * OnFragmentReceivedResponse: a created order resets the shared order state and shows the
 * thank-you screen. MobilePay posts one order before opening the MobilePay app, and
 * isMobilePayFirstRequestSended makes the fragment ignore that first order reply.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.PaymentMethodBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.CreateOrderResponse;
import com.jalnetro.jalnetro.response.GetCreditCardResponse;

import dk.danskebank.mobilepay.sdk.MobilePay;
import dk.danskebank.mobilepay.sdk.ResultCallback;
import dk.danskebank.mobilepay.sdk.model.FailureResult;
import dk.danskebank.mobilepay.sdk.model.Payment;
import dk.danskebank.mobilepay.sdk.model.SuccessResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPaymentMethodFragment extends BaseFragment 
                                implements OnBackButtonPressedListener, OnFragmentReceivedResponseListener
{
    private static final String TAG = "SelectPaymentMethodFragment";
    /**
     * Matched in onActivityResult so that only results from the MobilePay payment intent are
     * handed to the MobilePay SDK.
     */
    private static final int MOBILEPAY_PAYMENT_REQUEST_CODE = 111;
    private TextView mTotalTv;
    private TextView mTotalSum;
    private NumberPicker mPaymentMethodsPicker;
    /**
     * Parallel to mPaymentMethodList: the picker value is used as an index into both, so entry i
     * of each describes the same method.
     */
    private String[] mPaymentMethodsNames;
    private ArrayList<PaymentMethodBean> mPaymentMethodList;
    /**
     * Set just before the MobilePay order is posted. OnFragmentReceivedResponse swallows the next
     * CreateOrderResponse while this is true and clears it, so that reply never reaches
     * onOrderWasCreated.
     */
    private boolean isMobilePayFirstRequestSended = false;
    
    /**
     * Attaches an empty arguments bundle; the fragment reads all its data from the application
     * object instead.
     */
    public static SelectPaymentMethodFragment newInstance() {
        SelectPaymentMethodFragment fragment = new SelectPaymentMethodFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_payment_method, container, false);
        Button mOrderBtn = (Button) v.findViewById(R.id.select_payment_method_order_btn);
        TextView title = (TextView) v.findViewById(R.id.select_payment_method_order_title);
        title.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mOrderBtn.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mTotalTv = (TextView) v.findViewById(R.id.select_payment_tot_tv);
        mTotalSum = (TextView) v.findViewById(R.id.select_payment_total_sum_tv);
        mTotalTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mTotalSum.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        // Shows the total with fees, while the order sent to the server uses
        // getTotalOrderSumWithFeesForDelivery as its amount.
        setTotalSum(mTotalSum, getApplication().getTotalOrderSumWithFees());
        mPaymentMethodList = getApplication().getRestaurantBean().getPaymentMethodsList();
        // There are three cases. If methods exist, the picker is filled. If none exist and
        // isBackNeed is false, the flag is set and the card flow starts at once. If none exist and
        // the flag is already true, it is cleared and the user is sent back to the new-order
        // screen instead of entering the card flow again.
        if (mPaymentMethodList.size() != 0){
            mPaymentMethodsNames = new String[mPaymentMethodList.size()];
            for(int i = 0; i < mPaymentMethodList.size(); i++){
                mPaymentMethodsNames[i] =  mPaymentMethodList.get(i).getPaymentMethodName();
            }
            mPaymentMethodsPicker = (NumberPicker) v.findViewById(R.id.select_payment_method_picker);
            // For example, with 3 methods the maximum becomes 2, so picker values 0..2 map onto
            // the three names.
            mPaymentMethodsPicker.setMaxValue(mPaymentMethodsNames.length - 1);//-1 because index, min will be 0
            mPaymentMethodsPicker.setDisplayedValues(mPaymentMethodsNames);
            
            // The click listener is only attached when methods exist; with none, the button keeps
            // no handler.
            mOrderBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Types other than card, cash and MobilePay fall through the switch, so the
                    // button does nothing.
                    PaymentMethodBean pm = mPaymentMethodList.get(mPaymentMethodsPicker.getValue());
                    switch(pm.getPaymentMethodType()) {
                        case PaymentMethodBean.CARD_PAYMENT_METHOD_TYPE:
                            payByCard();
                            break;
                        case PaymentMethodBean.CASH_PAYMENT_METHOD_TYPE:
                            payByCash();
                            break;
                        case PaymentMethodBean.MOBILEPAY_PAYMENT_METHOD_TYPE:
                            payByMobilePay();
                            break;
                    }
                }
            });
            // With two or more methods the second one starts selected. With exactly one, the
            // picker stays at its default value 0.
            if (mPaymentMethodsNames.length > 1) {
                mPaymentMethodsPicker.setValue(1);
            }
        }else if (getApplication().isBackNeed() == false){
            getApplication().setIsBackNeed(true);
            payByCard();
        }else{
            getApplication().setIsBackNeed(false);
            onBackButtonPressed();
        }
        return v;
    }
    private void setTotalSum(TextView totalTv, double value){
        // Prefixes the currency and formats to two decimals in the default locale. For example,
        // currency "DKK" and 12.5 give "DKK 12.50", or "DKK 12,50" in locales that use a decimal
        // comma.
        totalTv.setText(getApplication().getRestaurantBean().getCurrency() + " " + String.format("%.2f", value));
    }
    
    private void payByMobilePay(){
        boolean isMobilePayInstalled = MobilePay.getInstance().isMobilePayInstalled(getActivity());
        MobilePay.getInstance().setReturnSeconds(1);
        if (isMobilePayInstalled) {
            Payment payment = new Payment();
            // new BigDecimal(double) keeps the exact binary value of the double, so a total like
            // 0.1 becomes 0.1000000000000000055… rather than 0.1.
            payment.setProductPrice(new BigDecimal(getApplication().getTotalOrderSumWithFees()));
            payment.setProductName(getString(R.string.payment_mobilepay_product_name));
            payment.setReceiptMessage(getString(R.string.payment_mobilepay_receipt_message));
            //We just need random orderId to finish first request to our server
            final String orderId  = UUID.randomUUID().toString();
            payment.setOrderId(orderId);
            // Must be set before sendNewOrderRequest, so that the reply to this pre-payment order
            // is not treated as a finished order.
            isMobilePayFirstRequestSended = true;
            // Only the order id is real here; the signature and transaction id are empty strings,
            // and they are sent that way in the MobilePay fields of the request.
            SuccessResult result = new SuccessResult("", orderId, "");
            sendNewOrderRequest(getActivity(), this, null, getApplication(),
                    PaymentMethodBean.MOBILEPAY_PAYMENT_METHOD_TYPE, result);
            Intent paymentIntent = MobilePay.getInstance().createPaymentIntent(payment);
            // The outcome arrives in onActivityResult under MOBILEPAY_PAYMENT_REQUEST_CODE.
            startActivityForResult(paymentIntent, MOBILEPAY_PAYMENT_REQUEST_CODE);
        } else {
            // When MobilePay is missing, the user is sent to get it and no order request is
            // posted.
            Intent intent = MobilePay.getInstance().createDownloadMobilePayIntent(getActivity().getApplicationContext());
            startActivity(intent);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MOBILEPAY_PAYMENT_REQUEST_CODE) {
            // The SDK calls exactly one of the three callbacks below, depending on the result.
            MobilePay.getInstance().handleResult(resultCode, data, new ResultCallback() {
                @Override
                public void onSuccess(SuccessResult result) {
                    // Posts the order again, now with the SuccessResult from MobilePay. The flag
                    // is cleared again once the first order's reply has been swallowed, so this
                    // reply then goes to onOrderWasCreated.
                    sendNewOrderRequest(getActivity(), SelectPaymentMethodFragment.this, null, 
                                        getApplication(), PaymentMethodBean.MOBILEPAY_PAYMENT_METHOD_TYPE, result);
                }
                @Override
                public void onFailure(FailureResult result) {
                    Toast.makeText(getActivity(), 
                            getString(R.string.payment_method_payment_failed) + " " + result.getErrorMessage(), Toast.LENGTH_LONG).show();
                }
                @Override
                public void onCancel() {
                    Toast.makeText(getActivity(), 
                            getString(R.string.payment_method_payment_was_canceled), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    private void payByCard() {
        // Sends no parameters. The reply comes back as a GetCreditCardResponse and is handled in
        // onCreditCardResponseReceived.
        IWaiterRequest req = new IWaiterRequest(IWaiterRequest.ID_GET_CREDIT_CARD, null, this, getActivity());
        req.makeRequest();
    }
    private void payByCash() {
        // Cash sends neither a CVV nor MobilePay data, so both optional blocks in
        // sendNewOrderRequest are skipped.
        sendNewOrderRequest(getActivity(), this, null, getApplication(),
                PaymentMethodBean.CASH_PAYMENT_METHOD_TYPE, null);
    }
    
    /**
     * @param paymentType 0 card, 1 cash, 2 mobilePay
     */
    public static void sendNewOrderRequest(Context context, Fragment fragment, String cvvcode, 
                                        IWaiterApplication application, int paymentType,
                                        SuccessResult mobilePayParams){
        // Collects the whole order from the application object into a LinkedHashMap, which keeps
        // insertion order, and posts it as a create-and-pay request. The reply goes to the given
        // fragment.
        ArrayList<MenuCategoryBean> mOrderedMenu = application.getOrderedMenu();
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        RestaurantBean restaurantBean = application.getRestaurantBean();
        // The delivery address, phone and amount are sent only for delivery orders. The amount
        // comes from the active delivery prices when the restaurant has them, and from the flat
        // fee otherwise.
        if (application.isWantDelivery()) {
            params.put("deliveryAddress1", application.getDeliveryAddress());
            params.put("deliveryAddress2", application.getDeliveryPostcode());
            params.put("deliveryPhone", application.getDeliveryTelephone());
            if (application.getRestaurantBean().hasActiveDeliveryPrices()) {
                params.put("deliveryAmount", application.getDeliveryPrice());
            } else {
                params.put("deliveryAmount", application.getDeliveryFee());
            }
        }
        params.put("amount", application.getTotalOrderSumWithFeesForDelivery());
        params.put("table", application.getTable());
        params.put("restaurantId", restaurantBean.getId());
        params.put("orderId", "0"); // new order
        
        // The items are embedded as a JSON array string built by getOrderAsJson.
        params.put("items", getOrderAsJson(mOrderedMenu));
        
        params.put("type", "0");
        
        params.put("isDelivery", application.isWantDelivery());
        params.put("isTakeaway", application.isWantTakeaway());
        params.put("asap", application.isUserPressAssapButton());
        // Format hh:mm, in Latin digits on any device language
        params.put("pickupTime", String.format(Locale.US, "%02d:%02d", application.getPickUpHour(), application.getPickUpMinute()));
        
        // escaping offending double quotes
        params.put("customizeOrder", application.getAdditionalInfo().replaceAll("\"", "\\\\\""));
        
        params.put("paidBy", paymentType);
        // For MobilePay, mobilePayParams must be non-null; every caller in this class passes a
        // SuccessResult for this type.
        if(paymentType == PaymentMethodBean.MOBILEPAY_PAYMENT_METHOD_TYPE){
            //if it is mobile pay
                params.put("mobilePaySignature", mobilePayParams.getSignature());
                params.put("mobilePayOrderId", mobilePayParams.getOrderId());
                params.put("mobilePayTransactionId", mobilePayParams.getTransactionId());
        } //end if it is mobile pay
        //if it's card payment
        if(cvvcode != null){
            // The CVV is encrypted with the application's Braintree instance before it leaves the
            // device. It is added only when a code is given, which the cash and MobilePay paths
            // never do.
            params.put("cvv", application.getBraintree().encrypt(cvvcode));
        } //end if it's card payment
        
        //Device info
        Util.addDeviceInfoToParams(params);
        
        IWaiterRequest req = new IWaiterRequest(
                IWaiterRequest.ID_CREATE_ORDER_AND_PAY_BILL, 
                params, fragment, context);
        req.makeRequest();
    }
    //--------------------HELP FUNCTIONS---------------
    /**
     * Get ordered items in JSON Format (Array)
     * [{"id":2, "qty":2, "price": 10.0, "addons" : []}, {...}]
     */
    public static String getOrderAsJson(ArrayList<MenuCategoryBean> mOrderedMenu) {
        // Writes one JSON entry per distinct addon combination of each menu item, with the
        // quantity ordered for that combination. Each category's discount is a percentage taken
        // off the price in cents before conversion. For example, 1250 cents with a discount of 10
        // gives 1250 - 125 = 1125 cents, which is then passed to Util.centsToDouble.
        JSONArray res = new JSONArray();
        double discountValue;
        for (MenuCategoryBean categoryItem : mOrderedMenu) {
            discountValue = categoryItem.getDiscount();
            for (MenuItemBean menuItem : categoryItem.getMenuItems()) {
                for (List<MenuAddonBean.MenuAddonItem> orderedAddons : menuItem.getOrderedAddonsSet()) {
                    int q = menuItem.getQuantityForOrderedAddons(orderedAddons);
                    try {
                        final JSONObject json = new JSONObject();
                        json.put("id", menuItem.getRestaurantMenuItemId());
                        json.put("qty", q);
                        double price = menuItem.getPriceWithAddonWithoutDiscountCents(orderedAddons);
                        price = price - ((price* discountValue)/100);
                        json.put("price", Util.centsToDouble(price));
                        final JSONArray addonsArr = new JSONArray();
                        for (MenuAddonBean.MenuAddonItem addon : orderedAddons) {
                            addonsArr.put(addon.toJSONObject());
                        }
                        json.put("addons", addonsArr);
                        res.put(json);
                    } catch (JSONException e) {
                        IWLogs.e(TAG, String.format("Could not add menu item %s to order: %s", 
                                menuItem.toString(), e.getMessage()));
                        e.printStackTrace();
                    }
                }
            }
        }
        return res.toString();
    }
    
    /**********************RESPONSE FUNCTIONS**********************/
    private void onOrderWasCreated(CreateOrderResponse response) {
        // On success, all per-order state in the application object is reset, so the next order
        // starts empty: the ordered items, ids, restaurant list, note, quantities, delivery,
        // timing choices and cached menu.
        if (response.isResultIsOK()) {

            getApplication().getOrderedMenu().clear();//Clearing just ordered items
            getApplication().getOrderedIds().clear();//Clearing just ordered items ids
            getApplication().getRestaurantList().clear();
            getApplication().setAdditionalInfo(null);//Clear additional info
            getApplication().setZeroQuantityInMenu();//Set all quantity in ordered to zero
            getApplication().setOrderList(null);
            getApplication().setWantDelivery(false);
            getApplication().setUserPressChooseTimeButton(false);
            // The defaults restored are ASAP pickup, takeaway and no chosen pickup time.
            getApplication().setUserPressAssapButton(true);
            getApplication().setWantTakeaway(true);
            getApplication().setPickUpHour(-1);
            getApplication().setPickUpMinute(-1);
            getApplication().setGetRestaurantMenuResponse(null);
            // Re-enables the countdown before the thank-you screen is shown.
            getMainActivity().setCountDownEnabled(true);
            getMainActivity().showFragment(FragmentOptions.ID_THANK_YOU_FOR_ORDER_FRAGMENT);
        } else {
            // On failure the user stays on this screen and sees the server's error text after the
            // prefix.
            Toast.makeText(getActivity(), 
                    getString(R.string.cvv_error_msg_prefix) + ": " + response.getErrorString(), 
                    Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void onBackButtonPressed() {
        getMainActivity().showFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
    }
    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        // These are two separate checks, so each reply type is routed by its class alone.
        if (serverResponse instanceof CreateOrderResponse) {
            if (isMobilePayFirstRequestSended == false){
                onOrderWasCreated((CreateOrderResponse) serverResponse);
            }else{
                isMobilePayFirstRequestSended = false;
            }
        }
        if (serverResponse instanceof GetCreditCardResponse) {
            onCreditCardResponseReceived((GetCreditCardResponse) serverResponse);
        }
    }
    private void onCreditCardResponseReceived(GetCreditCardResponse serverResponse) {
        IWLogs.d(TAG, "onCreditCardResponseReceived() called");
        // A card found on the server is stored by its masked number in preferences.
        if (serverResponse.isCardFound()) {
            ProfileUtils.saveCreditCardToPreferences(getActivity(), 
                                                    serverResponse.getCreditCard().getMaskedCard());
            IWLogs.d(TAG, "Credit card = " + serverResponse.getCreditCard().getMaskedCard());
        } else {
            IWLogs.d(TAG, "Credit card is not added");
        }
        // goToTheNextFragment reads preferences, not this reply, so a card saved earlier still
        // leads to the CVV screen even when none is found now.
        goToTheNextFragment();
    }
    private void goToTheNextFragment() {
        // A saved card leads to CVV entry; otherwise the user is sent to add a card first.
        if (ProfileUtils.isCardSaved(getActivity())) {
            getMainActivity().showFragment(FragmentOptions.ID_CVV);
        } else {
            getMainActivity().showFragment(FragmentOptions.ID_ADD_CREDIT_CARD);
        }
    }
}
