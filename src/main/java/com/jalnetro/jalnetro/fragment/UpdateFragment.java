/*
 * Shows an update prompt with a link to the app's store page and a continue button. When the
 * application reports a forced update, the continue button is hidden, and back finishes the
 * activity instead of moving on to restaurant selection. onCreateView clears the application's
 * make-update-request flag, and the forced exit path sets it again.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWaiterFonts;

public class UpdateFragment extends BaseFragment implements OnBackButtonPressedListener {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The flag is cleared as soon as the screen is built; only the forced branch of
        // onBackButtonPressed sets it back to true.
        getApplication().setNeedMakeUpdateRequest(false);

        View v = inflater.inflate(R.layout.update_fragment_layout, container, false);
        TextView tvLink = (TextView) v.findViewById(R.id.update_fragment_link_tv);
        TextView tvContinue = (TextView) v.findViewById(R.id.update_fragment_continue_tv);
        TextView tvTitle = (TextView) v.findViewById(R.id.update_fragment_text_title);
        TextView tvText = (TextView) v.findViewById(R.id.update_fragment_text);
        // With a forced update only the store link is left visible, so the only exit is the back
        // button, which finishes the activity.
        if (getApplication().isNeedForceUpdate()) {
            tvContinue.setVisibility(View.GONE);
        }

        setTypeface(tvLink, tvContinue, tvTitle, tvText);

        tvLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGooglePlay();
            }
        });

        tvContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButtonPressed();
            }
        });

        return v;
    }

    /**
     * All four views get the same medium typeface, and IWaiterFonts.get is called once for each
     * view.
     */
    private void setTypeface(TextView tvLink, TextView tvContinue, TextView tvTitle, TextView tvText) {
        tvContinue.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        tvLink.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        tvTitle.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        tvText.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
    }

    /**
     * An ACTION_VIEW intent with an https URI lets the system choose an app that can open it;
     * startActivity throws ActivityNotFoundException if none can.
     */
    private void openGooglePlay() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID&hl=en"));
        startActivity(intent);
    }

    @Override
    public void onBackButtonPressed() {
        // Continue and back share this path: without a forced update the user moves on to
        // restaurant selection.
        if (!getApplication().isNeedForceUpdate()) {
            getMainActivity().showFragment(FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT);
        } else {
            getApplication().setNeedMakeUpdateRequest(true);
            // finish is called only when getMainActivity returns non-null; the flag above is set
            // either way.
            if (getMainActivity() != null) {
                getMainActivity().finish();
            }
        }
    }

    /**
     * The arguments Bundle is empty and is never read.
     */
    public static UpdateFragment newInstance() {
        UpdateFragment f = new UpdateFragment();
        Bundle bdl = new Bundle();

        f.setArguments(bdl);

        return f;
    }
}
