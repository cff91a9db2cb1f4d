package com.jalnetro.jalnetro.fragment;

import android.support.v4.app.Fragment;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.other.IWaiterApplication;

/**
 * The base of every screen shown in MainActivity: gives the activity and the application state.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The hosting activity, null while the fragment is detached.
     */
    public MainActivity getMainActivity() {
        // The cast fails with ClassCastException if the host is not a MainActivity.
        return (MainActivity) getActivity();
    }

    /**
     * The application state; also reachable from callbacks that run after the fragment was detached.
     */
    public IWaiterApplication getApplication() {
        if (getActivity() == null) {
            return IWaiterApplication.getInstance();
        }
        // The cast assumes the manifest's application class is IWaiterApplication.
        return (IWaiterApplication) getActivity().getApplication();
    }
}
