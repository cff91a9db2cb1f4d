/*
 * Shows the thank-you screen after an order, with a link to the user's orders and a countdown that
 * returns to the main menu. The countdown runs only while MainActivity's count-down flag is on,
 * and when it ends it goes through onBackButtonPressed just as a manual back press does. If the
 * profile has no phone number, the countdown is stopped and a dialog offers either the profile
 * screen or OK, which turns the flag on and restarts the countdown. Leaving for the orders screen,
 * or pressing back, cancels the timer and turns the flag off.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.Util;

public class ThankYouForOrderFragment extends BaseFragment implements OnBackButtonPressedListener {
    /**
     * Stays null until startExitTimer runs while the flag is on, so disableExitTimer does nothing
     * before that point.
     */
    private CountDownTimer mGoToHomeScreenTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.thank_you_for_order_layout, container, false);

        TextView showMyOrders = (TextView) v.findViewById(R.id.thank_you_for_order_show_my_orders);
        showMyOrders.setTypeface(IWaiterFonts.get(getMainActivity()).getDaxCompactMedium());
        showMyOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMyOrdersFragment();
            }
        });
        // The timer starts before the phone check, so a missing phone cancels a timer that has
        // only just started.
        startExitTimer();

        TextView hintTV = (TextView) v.findViewById(R.id.thank_you_for_order_forward_tv);
        hintTV.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        TextView titleTV = (TextView) v.findViewById(R.id.thank_you_for_order_title_tv);
        titleTV.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        String phone = ProfileUtils.getProfilePhone(getActivity());
        // A stored literal "null" text is treated as missing, in the same way as null or "".
        if (TextUtils.isEmpty(phone) || "null".equals(phone)) {
            // Turns the activity's flag off only if a timer was actually created; if the flag was
            // already off, no timer exists and the flag stays off.
            disableExitTimer();
            // Choosing the profile button navigates away without restarting the countdown.
            Util.showDialog(null, getString(R.string.please_fill_phone_number), getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getMainActivity().showFragment(FragmentOptions.ID_MY_PROFILE);
                }
            }, getString(R.string.goto_profile), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The OK choice switches the countdown back on and restarts it.
                    getMainActivity().setCountDownEnabled(true);
                    startExitTimer();
                }
            }, getString(R.string.dialog_btn_ok_cap));
        }

        return v;
    }

    /**
     * Does nothing while the flag is off. Otherwise it cancels any earlier timer before creating a
     * new one, so at most one countdown is held in the field.
     */
    private void startExitTimer() {
        if (getMainActivity().isCountDownEnabled()) {
            if (mGoToHomeScreenTimer != null) {
                mGoToHomeScreenTimer.cancel();
            }
            // This counts 20000 ms (20 s) with 1000 ms ticks that are
            // ignored; when it finishes it acts like a back press.
            mGoToHomeScreenTimer = new CountDownTimer(20000, 1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // After 20 s, for example, this disables the timer, turns the flag off and
                    // shows the main menu.
                    onBackButtonPressed();
                }
            }.start();
        }
    }

    @Override
    public void onBackButtonPressed() {
        // Also turns off the activity's count-down flag, so later visits do not count down; in
        // this file only the dialog's OK button turns it back on.
        disableExitTimer();
        getMainActivity().showFragment(FragmentOptions.ID_RESTAURANT_MAIN_MENU_FRAGMENT);
    }

    private void disableExitTimer() {
        if (mGoToHomeScreenTimer != null) {
            mGoToHomeScreenTimer.cancel();
            getMainActivity().setCountDownEnabled(false);
        }
    }

    private void showMyOrdersFragment() {
        // Opening the orders screen stops the countdown and clears the flag, so no automatic
        // return happens from that screen.
        disableExitTimer();
        getMainActivity().showFragment(FragmentOptions.ID_SHOW_MY_ORDERS_FRAGMENT);
    }

    @Override
    public void onDestroyView() {
        // A countdown still running when the screen is left would navigate away from the next
        // screen; onCreateView starts it again when the screen comes back.
        if (mGoToHomeScreenTimer != null) {
            // Unlike disableExitTimer, this leaves the activity's count-down flag as it is.
            mGoToHomeScreenTimer.cancel();
        }
        super.onDestroyView();
    }


    /**
     * The arguments Bundle is empty and is never read.
     */
    public static ThankYouForOrderFragment newInstance() {
        ThankYouForOrderFragment f = new ThankYouForOrderFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);

        return f;
    }

}
