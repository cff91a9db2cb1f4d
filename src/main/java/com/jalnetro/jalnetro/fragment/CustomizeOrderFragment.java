/*
 * Lets the user type a free-text note for the order and then go back to the new-order screen. The
 * send button copies the text into the additional-info value held by the application. Going back,
 * by the back button or by a right swipe, returns to the same screen without saving. onResume
 * fills the field from that shared value, so a saved note shows again each time the screen
 * returns.
 */
package com.jalnetro.jalnetro.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnSwipeTouchListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.Util;

public class CustomizeOrderFragment extends BaseFragment implements OnBackButtonPressedListener {

	private TextView mSendMessageBtn;
	private EditText mCustomMessageEt;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.customize_order_fragment_layout, container, false);
		mSendMessageBtn = (TextView)view.findViewById(R.id.customize_order_send_message_tv);
		mCustomMessageEt = (EditText)view.findViewById(R.id.customize_order_custom_message);
		// Stores the text before switching screens, even when it is empty, so emptying the field
		// and sending clears a note saved earlier.
		mSendMessageBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((IWaiterApplication)getActivity().getApplication()).setAdditionalInfo(mCustomMessageEt.getText().toString());
				((MainActivity)getActivity()).showFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
			}
		});
		setTypeFace(view);

		// The field gets its own swipe listener as well as the root view, so a right swipe that
		// starts on the text field also goes back.
		mCustomMessageEt.setOnTouchListener(new OnSwipeTouchListener(){
			@Override
			public void onSwipeRight() {
				onBackButtonPressed();
			}
		});
		view.setOnTouchListener(new OnSwipeTouchListener(){
			@Override
			public void onSwipeRight() {
				onBackButtonPressed();
			}
		});

		return view;
	}



	@Override 
	public void onPause(){
		// Hides the soft keyboard opened for the note so it does not stay up over the next
		// fragment.
		Util.hideKeyboard(getActivity(), mCustomMessageEt);
		super.onPause();
	}

	private void setTypeFace(View view){
		Typeface mDaxCompactRegular = IWaiterFonts.get(getActivity()).getDaxCompactRegular();
		Typeface mDaxCompactMedium = IWaiterFonts.get(getActivity()).getDaxCompactMedium();

		((TextView)view.findViewById(R.id.customize_order_tv)).setTypeface(mDaxCompactRegular);
		((TextView)view.findViewById(R.id.customize_to_kitchen_tv)).setTypeface(mDaxCompactMedium);
		mCustomMessageEt.setTypeface(mDaxCompactRegular);
		mSendMessageBtn.setTypeface(mDaxCompactMedium);

	}

	public static CustomizeOrderFragment newInstance() {
		CustomizeOrderFragment fragment = new CustomizeOrderFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onBackButtonPressed() {
		// With no saved note, the typed text is thrown away. With a saved note the field is left
		// alone, and onResume puts the saved value back the next time the screen shows.
		if (((IWaiterApplication)getActivity().getApplication()).getAdditionalInfo() == null 
				|| ((IWaiterApplication)getActivity().getApplication()).getAdditionalInfo().equals(""))
			mCustomMessageEt.setText("");

		((MainActivity)getActivity()).showFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		String additionalInfo = ((IWaiterApplication)getActivity().getApplication()).getAdditionalInfo();
		// A null or empty saved note leaves the field's current text untouched.
		if(additionalInfo != null && !additionalInfo.isEmpty()){
			mCustomMessageEt.setText(additionalInfo);
		}
	}

}
