/*
 * Feeds a spinner with delivery price entries and applies a given typeface and text size to both
 * the closed view and the dropdown rows that ArrayAdapter builds. It keeps a reference to the same
 * list the superclass displays, so lookups by postcode and inserts at the front act on the shown
 * data, and an insert calls notifyDataSetChanged to refresh the spinner.
 */
package com.jalnetro.jalnetro.adapters;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.DeliveryPriceBean;

import java.util.ArrayList;

public class DeliveryPriceSpinnerAdaper extends ArrayAdapter<DeliveryPriceBean> {

    private final ArrayList<DeliveryPriceBean> mDeliveryPrices;
    private final Typeface mTypeface;
    private final MainActivity mActivity;
    private final int mTextSize;

    public DeliveryPriceSpinnerAdaper(MainActivity activity, ArrayList<DeliveryPriceBean> deliveryPrices,
                                      Typeface itemTypeface, int textSize) {
        // ArrayAdapter fills each row's text from the bean's toString.
        super(activity, R.layout.delivery_price_spinner_item,deliveryPrices);
        mTypeface = itemTypeface;
        mDeliveryPrices = deliveryPrices;
        mActivity = activity;
        mTextSize = textSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View res = super.getView(position, convertView, parent);
        setSpinnerItemTypeFace(res);
        return res;
    }

    private void setSpinnerItemTypeFace(View res) {
        final TextView tv = (TextView) res.findViewById(android.R.id.text1);
        // Rows without an android.R.id.text1 TextView are returned unstyled.
        if (tv != null) {
            tv.setTypeface(mTypeface);
            // The value is a size in sp.
            tv.setTextSize(mTextSize);
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final View res = super.getDropDownView(position, convertView, parent);
        setSpinnerItemTypeFace(res);
        return res;
    }

    /**
     * Returns the index of the first entry whose zip code equals postcode, or -1 when none matches
     * or postcode is null. For zips [A, B] and postcode B, the result is 1.
     */
    public int getIdxByPostcode(String postcode) {
        int i;
        for (i = 0; i < mDeliveryPrices.size(); i++) {
            DeliveryPriceBean dprice = mDeliveryPrices.get(i);
            if (postcode!=null && postcode.equals(dprice.getZipCode())) {
                break;
            }
        }
        if (i >= mDeliveryPrices.size()) {
            i = -1;
        }
        return i;
    }

    public ArrayList<DeliveryPriceBean> getDeliveryPrices() {
        return mDeliveryPrices;
    }

    /**
     * Inserts an entry that has only a zip code at index 0, which shifts every existing index up
     * by one.
     */
    public void addZeroPostCode(String postCode) {
        final DeliveryPriceBean priceBean = new DeliveryPriceBean();
        priceBean.setZipCode(postCode);
        mDeliveryPrices.add(0, priceBean);
        notifyDataSetChanged();
    }
}
