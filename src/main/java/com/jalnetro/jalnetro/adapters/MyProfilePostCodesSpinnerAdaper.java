/*
 * Shows a list of postcode strings in a spinner, one row per postcode.
 */
package com.jalnetro.jalnetro.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.jalnetro.jalnetro.R;

import java.util.ArrayList;

/**
 * The restaurant's postcodes for the profile screen, one row each.
 */
public class MyProfilePostCodesSpinnerAdaper extends ArrayAdapter<String> {

    public MyProfilePostCodesSpinnerAdaper(Context context, ArrayList<String> postCodes) {
        super(context, R.layout.delivery_price_spinner_item, postCodes);
        // Uses the same spinner row and drop-down layouts as the delivery price spinner, so both
        // look alike.
        setDropDownViewResource(R.layout.delivery_price_spinner_dropdown_item);
    }
}
