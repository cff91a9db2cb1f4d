/*
 * Shows the current restaurant's name, address and phone, and a seven-row weekly opening-hours
 * table, all read from the restaurant bean held by the application. Name, address or phone rows
 * with no value are hidden, and with no bean every day is shown as closed in red. Tapping the
 * phone opens the dialer with that number. OK, the back button and a right swipe on the root view
 * all leave the screen. They go to the restaurant main menu when the application's
 * show-rest-info-solo flag is set, and to My Settings otherwise.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnSwipeTouchListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;

import java.util.ArrayList;

public class RestaurantInfoFragment extends BaseFragment implements OnBackButtonPressedListener {

    private static final String TAG = "MyProfileFragment";
    private Button mOkBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IWLogs.d(TAG, "onCreateView() called");
        View v = inflater.inflate(R.layout.restaurant_info_fragment_layout, container, false);

        final TextView titleTv = (TextView)v.findViewById(R.id.rest_info_title_tv);
        titleTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        final TextView nameTv = (TextView)v.findViewById(R.id.rest_info_name_tv);
        final TextView addrTv = (TextView)v.findViewById(R.id.rest_info_addr_tv);
        final TextView telTv = (TextView)v.findViewById(R.id.rest_info_phone_tv);
        nameTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        addrTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        telTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());



        mOkBtn = (Button) v.findViewById(R.id.rest_info_ok_btn);
        mOkBtn.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());



        OnSwipeTouchListener backSwipe = new OnSwipeTouchListener() {
            @Override
            public void onSwipeRight() {
                onBackButtonPressed();
            }
        };

        // Only the root view gets the swipe listener.
        v.findViewById(R.id.rest_info_root_view).setOnTouchListener(backSwipe);

        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation reads the solo flag before it is cleared here; in the opposite order,
                // OK would always lead to My Settings.
                onBackButtonPressed();
                getApplication().setShowRestInfoSolo(false);
            }
        });

        // May be null; each field check below and setRestaurantOpenHours handle that case.
        RestaurantBean rest = getApplication().getRestaurantBean();

        if (rest != null && !TextUtils.isEmpty(rest.getName())) {
            nameTv.setText(rest.getName());
        } else {
            nameTv.setVisibility(View.GONE);
        }

        if (rest != null && !TextUtils.isEmpty(rest.getAddress())) {
            addrTv.setText(rest.getAddress());
        } else {
            addrTv.setVisibility(View.GONE);
        }

        if (rest != null && !TextUtils.isEmpty(rest.getPhone())) {
            telTv.setText(rest.getPhone());
        } else {
            telTv.setVisibility(View.GONE);
        }

        // Attached even when the row is hidden; a GONE view cannot be tapped.
        telTv.setOnClickListener(new OnPhoneNumberClicked());

        setRestaurantOpenHours(v, rest);

        return v;
    }

    /**
     * Reads the phone again from the bean at click time rather than from the TextView. ACTION_DIAL
     * only fills in the dialer and does not place the call.
     */
    private class OnPhoneNumberClicked implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            final String phone = getApplication().getRestaurantBean().getPhone();
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL,
                                            Uri.fromParts("tel", phone,null));
            startActivity(phoneIntent);
        }
    }

    /**
     * List position i maps to index i of getOpenTime(), from Monday at 0 to Sunday at 6, so the
     * array must hold at least seven entries.
     */
    private void setRestaurantOpenHours(View v, RestaurantBean rest) {
        TextView mondayTV = (TextView)v.findViewById(R.id.rest_info_monday_oh_tv);
        TextView tuesdayTV = (TextView)v.findViewById(R.id.rest_info_tuesday_oh_tv);
        TextView wednesdayTV = (TextView)v.findViewById(R.id.rest_info_wednesday_oh_tv);
        TextView thursdayTV = (TextView)v.findViewById(R.id.rest_info_thursday_oh_tv);
        TextView fridayTV = (TextView)v.findViewById(R.id.rest_info_friday_oh_tv);
        TextView saturdayTV = (TextView)v.findViewById(R.id.rest_info_saturday_oh_tv);
        TextView sundayTV = (TextView)v.findViewById(R.id.rest_info_sunday_oh_tv);

        ArrayList<TextView> weekTVList = new ArrayList<>();
        weekTVList.add(mondayTV);
        weekTVList.add(tuesdayTV);
        weekTVList.add(wednesdayTV);
        weekTVList.add(thursdayTV);
        weekTVList.add(fridayTV);
        weekTVList.add(saturdayTV);
        weekTVList.add(sundayTV);

        for (int i = 0; i < weekTVList.size(); i++) {
            TextView textView = weekTVList.get(i);
            textView.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

            if (rest != null) {
                RestaurantBean.OpenTime openTime = rest.getOpenTime()[i];
                if (openTime.isClosed()) {
                    textView.setText(getString(R.string.rest_info_closed));
                    textView.setTextColor(getResources().getColor(R.color.iwaiter_closed_red));
                } else {
                    // Open days show both hours joined by " - ", for example "10:00 - 22:00" if
                    // the bean formats them that way.
                    textView.setText(openTime.getOpenHourFromString() + " - " + openTime.getOpenHourToString());
                }
            } else {
                // With no restaurant loaded, every day reads as closed.
                textView.setTextColor(getResources().getColor(R.color.iwaiter_closed_red));
                textView.setText(getString(R.string.rest_info_closed));
            }
        }
    }

    public static RestaurantInfoFragment newInstance() {
        RestaurantInfoFragment f = new RestaurantInfoFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);

        return f;
    }

    @Override
    public void onBackButtonPressed() {
        IWLogs.d(TAG, "onBackButtonPressed() called");
        // Guards against a back press or swipe that arrives after the fragment is detached, when
        // getActivity() returns null.
        if (getActivity() != null) {
            if (getApplication().isShowRestInfoSolo()) {
                ((MainActivity) getActivity()).showFragment(FragmentOptions.ID_RESTAURANT_MAIN_MENU_FRAGMENT);
            } else {
                ((MainActivity) getActivity()).showFragment(FragmentOptions.ID_MY_SETTINGS);
            }
        }
    }
}
