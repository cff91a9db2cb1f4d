package com.jalnetro.jalnetro.listeners;

/**
 * Lets the screen on top handle the back key and a tap on the top bar.
 */
public interface OnBackButtonPressedListener {
	// called when back is pressed while the fragment is shown
	void onBackButtonPressed();
}
