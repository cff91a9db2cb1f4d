package com.jalnetro.jalnetro.listeners;

import com.jalnetro.jalnetro.other.ServerResponse;

/**
 * Receives server responses of requests made without a fragment.
 */
public interface OnServerResponseReceivedListener {
	// called when server response received
	void onServerResponseReceived(ServerResponse response);
}
