package com.jalnetro.jalnetro.listeners;

import com.jalnetro.jalnetro.other.ServerResponse;

/**
 * Receives server responses passed on to a fragment.
 */
public interface OnFragmentReceivedResponseListener {
	// called when server response received
	void OnFragmentReceivedResponse(ServerResponse response);
}
