/*
 * Lets the user choose a pickup time on a 24-hour TimePicker and stores it in the application
 * object. That object also holds the delivery/takeaway choice, the next-day flag and the
 * button-press flags that other screens share. On select, checkPickupTime validates the time
 * against the restaurant. If the time is earlier than the restaurant's minimum and the minimum
 * itself is valid, the picker is rebuilt at that minimum and the selection goes through. On
 * success the fragment records whether the time equals the minimum, saves the picker's hour and
 * minute and opens the delivery/takeaway screen. Otherwise an error dialog appears, and its OK
 * goes to that screen without saving.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.Util;

import java.util.Calendar;

public class PickUpTimeFragment extends BaseFragment implements OnBackButtonPressedListener {

	private static final String TAG = "PickUpTimeFragment";

    private TextView mSelectTv;
    /**
     * Package-visible and not final, because setTimePickerCurrentTime swaps in a new picker
     * instance; every later read goes through this field.
     */
    TimePicker timePicker;
    private boolean isUpdateTime = true;
    /**
     * Messages from the last validation, where null means valid; the error dialog prefers
     * minTimeError when it is non-null.
     */
    private String error, minTimeError;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pick_up_time_fragment_layout, container, false);
        
	    Typeface mDaxCompactRegular = IWaiterFonts.get(getActivity()).getDaxCompactRegular();

        TextView mTitle = (TextView)rootView.findViewById(R.id.pick_up_time_title);
        mTitle.setTypeface(mDaxCompactRegular);

        timePicker = (TimePicker) rootView.findViewById(R.id.pick_up_time_picker);
        timePicker.setIs24HourView(true);

        // The picker accepts hours 0–23, so a stored hour of 24 is shown as midnight.
        if (getApplication().getPickUpHour() == 24)
            timePicker.setCurrentHour(0);
        else
            timePicker.setCurrentHour(getApplication().getPickUpHour());

        timePicker.setCurrentMinute(getApplication().getPickUpMinute());
        timePicker.invalidate();

        mSelectTv = (TextView) rootView.findViewById(R.id.pick_up_time_select_tv);
        mSelectTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mSelectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkPickupTime may replace the picker with one set to the minimum time, so the
                // two calls below must come after it to read the adjusted values.
                if (checkPickupTime()) {
                    setAsapAndChooseButtonState(checkIfTimeIsEqualsAsap());
                    setCurrentTimeToApplication();
                    getMainActivity().showFragment(FragmentOptions.ID_DELIVERY_TAKEAWAY_FRAGMENT);
                } else {
                    // The dialog text comes from the fields that checkPickupTime just filled.
                    Util.showDialog(null,
                            minTimeError != null ? minTimeError : error, getActivity(),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getMainActivity().showFragment(FragmentOptions.ID_DELIVERY_TAKEAWAY_FRAGMENT);
                        }
                    }, getString(R.string.dialog_btn_ok_cap), null, null);
                }
            }
        });

        return rootView;
    }

    /**
     * Times are compared as milliseconds since midnight. Example: at 22:30 the current value is
     * (22*60+30)*60000 = 81,000,000; a pick of 00:15 becomes (15+1440)*60000 = 87,300,000, placing
     * it after late evening.
     */
    private boolean checkPickupTime() {

        RestaurantBean rest = getApplication().getRestaurantBean();
        Log.d(TAG, "checkPickupTime: " + timePicker.getCurrentHour());

        boolean isPickupTimeValid = true;
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinutes = calendar.get(Calendar.MINUTE);
        int pickupTimeInMilliseconds;

        int currentTimeInMilliseconds = (currentHour * 60 + currentMinutes) * 60 * 1000;

        // Hour 0 is counted as 24 so that times in the midnight hour sort after every evening time
        // of the same day.
        if (timePicker.getCurrentHour() == 0) {
            pickupTimeInMilliseconds = ((timePicker
                    .getCurrentMinute()) + 24 * 60) * 60 * 1000;
        } else {
            pickupTimeInMilliseconds = ((timePicker
                    .getCurrentMinute()) +
                    timePicker.getCurrentHour() * 60) * 60 * 1000;
        }

        // The same value without the 24-hour shift, used only for the next-day flag; 00:15 gives
        // 900,000, which is below 81,000,000, so the order is marked for the next day.
        int checkTimeForNextOrder = ((timePicker
                .getCurrentMinute()) +
                timePicker.getCurrentHour() * 60) * 60 * 1000;

        // A time equal to now stays a same-day order.
        if(checkTimeForNextOrder < currentTimeInMilliseconds) {
            getApplication().setNextDayOrder(true);
        } else {
            getApplication().setNextDayOrder(false);
        }

        // isPickTimeValid returns null when the time is acceptable; the assignment inside the
        // condition keeps its message in error.
        if((error = rest.isPickTimeValid(pickupTimeInMilliseconds, getApplication().isWantDelivery(),
                getApplication().isWantTakeaway(), getActivity(), 0)) != null) {

            int minTime = rest.getMinimumTime(getApplication().isWantDelivery(), getApplication().isWantTakeaway());
            // The minimum is tried only when the pick is earlier than it; a pick that is later but
            // still invalid fails outright.
            if (minTime > pickupTimeInMilliseconds) {
                if((minTimeError = rest.isPickTimeValid(minTime, getApplication().isWantDelivery(),
                        getApplication().isWantTakeaway(), getActivity(), 0)) == null) {
                    // isPickupTimeValid stays true, so the selection goes ahead with the minimum
                    // time.
                    setTimePickerCurrentTime(minTime);
                } else {
                    isPickupTimeValid = false;
                }
            } else {
                isPickupTimeValid = false;
            }
        }

        return isPickupTimeValid;
    }

    /**
     * Replaces the picker view instead of updating it in place, then stores the same hour and
     * minute in the application.
     */
    private void setTimePickerCurrentTime(int millisec) {

        // Example: 88,200,000 ms gives hours 24 and minutes 30, so the picker shows 0:30 and hour
        // 0 is stored.
        int hours = millisec / 1000 / 60 / 60;
        int minutes = millisec / 1000 / 60 % 60;

        ViewGroup parent = (ViewGroup) timePicker.getParent();
        parent.removeView(timePicker);
        timePicker = new TimePicker(getActivity());
        // The new picker gets FrameLayout params centered in its parent, so the parent is expected
        // to be a FrameLayout.
        timePicker.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        timePicker.setIs24HourView(true);

        if (hours >= 24) {
            timePicker.setCurrentHour(hours - 24);
        } else {
            timePicker.setCurrentHour(hours);
        }

        timePicker.setCurrentMinute(minutes);
        timePicker.invalidate();
        parent.addView(timePicker);

        if (hours == 24)
            getApplication().setPickUpHour(0);
        else
            getApplication().setPickUpHour(hours);

        getApplication().setPickUpMinute(minutes);
    }

    /**
     * True only when the picked time equals the restaurant's minimum to the millisecond; hour 0
     * counts as 0 here, so a minimum counted past 24:00 is taken back by one day.
     */
    private boolean checkIfTimeIsEqualsAsap() {
        return (timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute()) * 60 * 1000 == (getApplication()
                .getRestaurantBean().getMinimumTime(getApplication().isWantDelivery(),
                        getApplication().isWantTakeaway()) % Util.DATE_LENGTH);
    }

    /**
     * The two flags are always set to opposite values.
     */
    private void setAsapAndChooseButtonState(boolean state) {
        IWaiterApplication.getInstance().setUserPressAssapButton(state);
        IWaiterApplication.getInstance().setUserPressChooseTimeButton(!state);
    }
    
    private void setCurrentTimeToApplication() {
        getApplication().setPickUpMinute(timePicker.getCurrentMinute());
        getApplication().setPickUpHour(timePicker.getCurrentHour());
    }

    public static PickUpTimeFragment newInstance(){
	    
	    PickUpTimeFragment f = new PickUpTimeFragment();
	    Bundle bdl = new Bundle();
	    f.setArguments(bdl);
	    
	    return f;
    }

	@Override
	public void onBackButtonPressed() {
		IWLogs.d(getClass().toString(), "PickUpTimeFragment onBackButtonPressed");
		getMainActivity().showFragment(FragmentOptions.ID_DELIVERY_TAKEAWAY_FRAGMENT);
	}

    @Override
    public void onResume() {
        super.onResume();
        // Puts the stored time back whenever the screen resumes; as in onCreateView, hour 24 is
        // shown as 0.
        timePicker.setCurrentHour(getApplication().getPickUpHour() % 24);
        timePicker.setCurrentMinute(getApplication().getPickUpMinute());
    }

    @Override
    public void onPause() {
        isUpdateTime = false;
        super.onPause();
    }
}
