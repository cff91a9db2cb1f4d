/*
 * Builds a read-only terms screen with the app fonts on its title, text and OK button. OK, the
 * back key and a right swipe on the root or on the scroll view all go through onBackButtonPressed,
 * which always opens the settings screen.
 */
package com.jalnetro.jalnetro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnSwipeTouchListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;

/**
 * Shows the terms and conditions text; OK, back or a right swipe return to settings.
 */
public class TermsAndConditionsFragment extends BaseFragment implements OnBackButtonPressedListener {

    private static final String TAG = "TermsAndConditionsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IWLogs.d(TAG, "onCreateView() called");
        View v = inflater.inflate(R.layout.terms_and_conditions_fragment_layout, container, false);

        final TextView titleTv = (TextView) v.findViewById(R.id.terms_title_tv);
        // IWaiterFonts.get is called for each view; the same two typefaces are shared across the
        // screen.
        titleTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

        final TextView textTv = (TextView) v.findViewById(R.id.terms_text_tv);
        textTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactRegular());

        Button okBtn = (Button) v.findViewById(R.id.terms_ok_btn);
        okBtn.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK reuses the back handling, so there is one exit path to settings.
                onBackButtonPressed();
            }
        });

        // One listener instance serves both views; its only state is its gesture detector, which
        // is why it can be shared.
        OnSwipeTouchListener backSwipe = new OnSwipeTouchListener() {
            @Override
            public void onSwipeRight() {
                onBackButtonPressed();
            }
        };

        // The text scrolls, so the scroll view takes the swipes that start on the text.
        v.findViewById(R.id.terms_root_view).setOnTouchListener(backSwipe);
        v.findViewById(R.id.terms_scroll_view).setOnTouchListener(backSwipe);

        return v;
    }

    public static TermsAndConditionsFragment newInstance() {
        TermsAndConditionsFragment f = new TermsAndConditionsFragment();
        // The arguments bundle is empty; the screen needs no parameters.
        Bundle bdl = new Bundle();
        f.setArguments(bdl);

        return f;
    }

    @Override
    public void onBackButtonPressed() {
        IWLogs.d(TAG, "onBackButtonPressed() called");
        // A back press that arrives after the fragment is detached has no activity to switch
        // screens in, so it is dropped.
        if (getActivity() != null) {
            getMainActivity().showFragment(FragmentOptions.ID_MY_SETTINGS);
        }
    }
}
