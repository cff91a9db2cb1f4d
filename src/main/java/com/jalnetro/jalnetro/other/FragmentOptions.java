/*
 * Defines the integer IDs 0 to 20 for the app's screens and fills a list with one new instance of
 * each fragment in the same order, so each ID is also the index of its fragment in that list.
 * initFragmentsList only appends, so it expects an empty list; on a list that already holds
 * entries, every fragment would sit after them and the IDs would no longer match. The IDs and the
 * sequence of add calls must be changed together, because nothing checks that they agree.
 */
package com.jalnetro.jalnetro.other;

import android.support.v4.app.Fragment;

import com.jalnetro.jalnetro.fragment.AddCreditCardFragment;
import com.jalnetro.jalnetro.fragment.CustomizeOrderFragment;
import com.jalnetro.jalnetro.fragment.CvvNumberFragment;
import com.jalnetro.jalnetro.fragment.DeliveryAddressFragment;
import com.jalnetro.jalnetro.fragment.DeliveryTakeawayFragment;
import com.jalnetro.jalnetro.fragment.MyFavouritesFragment;
import com.jalnetro.jalnetro.fragment.MyOrdersFragment;
import com.jalnetro.jalnetro.fragment.MyProfileFragment;
import com.jalnetro.jalnetro.fragment.MySettingsFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.fragment.PickUpTimeFragment;
import com.jalnetro.jalnetro.fragment.RestaurantInfoFragment;
import com.jalnetro.jalnetro.fragment.RestaurantMainMenuFragment;
import com.jalnetro.jalnetro.fragment.SelectDishesFragment;
import com.jalnetro.jalnetro.fragment.SelectPaymentMethodFragment;
import com.jalnetro.jalnetro.fragment.SelectRestaurantFragment;
import com.jalnetro.jalnetro.fragment.SelectServerFragment;
import com.jalnetro.jalnetro.fragment.TermsAndConditionsFragment;
import com.jalnetro.jalnetro.fragment.ThankYouForOrderFragment;
import com.jalnetro.jalnetro.fragment.UpdateFragment;
import com.jalnetro.jalnetro.fragment.UserLoginFragment;

import java.util.List;

public class FragmentOptions {
	
	// id's for fragment stack
	public static final int ID_SELECT_RESTAURANT_FRAGMENT 		= 0;
	/**
	 * Each ID must equal the position of its add call below: ID_USER_LOGIN_FRAGMENT = 3 selects
	 * UserLoginFragment, the fourth fragment added.
	 */
	public static final int ID_RESTAURANT_MAIN_MENU_FRAGMENT 	= 1;
	/**
	 * Index 2 holds SelectDishesFragment, whatever this constant's name suggests.
	 */
	public static final int ID_SELECT_MENU_FRAGMENT 			= 2;
	public static final int ID_USER_LOGIN_FRAGMENT 				= 3;
	public static final int ID_SHOW_MY_ORDERS_FRAGMENT 			= 4;
	public static final int ID_MY_FAVOURITES_FRAGMENT 			= 5;
	public static final int ID_SHOW_NEW_ORDER_FRAGMENT 			= 6;
	public static final int ID_CUSTOMIZE_ORDER_FRAGMENT 		= 7;
	public static final int ID_MY_SETTINGS 						= 8;
	public static final int ID_ADD_CREDIT_CARD 					= 9;
	public static final int ID_MY_PROFILE 						= 10;
	public static final int ID_CVV 								= 11;
	public static final int ID_PICK_UP_TIME_FRAGMENT 			= 12;
	public static final int ID_DELIVERY_ADDRESS_FRAGMENT 		= 13;
	public static final int ID_THANK_YOU_FOR_ORDER_FRAGMENT 	= 14;
	public static final int ID_TERMS_AND_CONDITIONS 			= 15;
	public static final int ID_SELECT_PAYMENT_METHOD 			= 16;
	public static final int ID_REST_INFO 						= 17;
	/**
	 * Index 18 holds UpdateFragment.
	 */
	public static final int ID_NEED_UPDATE 						= 18;
	public static final int ID_DELIVERY_TAKEAWAY_FRAGMENT 		= 19;
	/**
	 * The highest ID is 20, so a filled list has 21 entries; a new screen needs the next ID and an
	 * add call at the matching position.
	 */
	public static final int ID_SELECT_SERVER_POINT 				= 20;
	
	
	
	
	/*
	 * Create instances of each fragment and then add them to array. If needed
	 * some additional operations can be added to each fragment, like setArguments().
	 */
	public static void initFragmentsList(List<Fragment> mFragments) {
		// Make sure list has same order of entries with ID list.
		mFragments.add(SelectRestaurantFragment.newInstance());
		// Each newInstance call makes a fresh fragment, so calling initFragmentsList twice on one
		// list would add a second set at indexes 21 and up.
		mFragments.add(RestaurantMainMenuFragment.newInstance());
		mFragments.add(SelectDishesFragment.newInstance());
		mFragments.add(UserLoginFragment.newInstance());
		mFragments.add(MyOrdersFragment.newInstance());
		mFragments.add(MyFavouritesFragment.newInstance());
		mFragments.add(NewOrderFragment.newInstance());
		mFragments.add(CustomizeOrderFragment.newInstance());
		mFragments.add(MySettingsFragment.newInstance());
		mFragments.add(AddCreditCardFragment.newInstance());
		mFragments.add(MyProfileFragment.newInstance());
		mFragments.add(CvvNumberFragment.newInstance());
		mFragments.add(PickUpTimeFragment.newInstance());
		mFragments.add(DeliveryAddressFragment.newInstance());
		mFragments.add(ThankYouForOrderFragment.newInstance());
		mFragments.add(TermsAndConditionsFragment.newInstance());
		mFragments.add(SelectPaymentMethodFragment.newInstance());
		mFragments.add(RestaurantInfoFragment.newInstance());
		mFragments.add(UpdateFragment.newInstance());
		mFragments.add(DeliveryTakeawayFragment.newInstance());
		// This last call fills index 20, the slot of ID_SELECT_SERVER_POINT.
		mFragments.add(SelectServerFragment.newInstance());
	}

}
