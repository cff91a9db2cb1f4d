/*
 * Shows a restaurant's home screen with four tiles (menu, my orders, favourites or add card, and
 * settings) and sends each tap to another screen, either at once or after a server request.
 * Requests go through IWaiterRequest with this fragment as listener, and
 * OnFragmentReceivedResponse dispatches each reply by its type to a method that stores the data on
 * the application object and switches fragments. On creation it also sends a stored push
 * registration ID if that has not been done yet, and works out today's Monday-based weekday index.
 * When the application asks for a pop-up, it then warns that the restaurant is closed today or
 * outside today's hours. State is shared through the application object: the selected restaurant,
 * a cached menu reply and the pop-up flags.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.listeners.OnSwipeTouchListener;
import com.jalnetro.jalnetro.other.DemoUtils;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Settings;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.GetFavoritesResponse;
import com.jalnetro.jalnetro.response.GetMenuResponse;
import com.jalnetro.jalnetro.response.GetVisitorOrdersResponse;
import com.jalnetro.jalnetro.response.UpdateUserInfoResponse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class RestaurantMainMenuFragment extends BaseFragment implements OnBackButtonPressedListener, OnFragmentReceivedResponseListener {
    /**
     * Type codes passed to RestaurantBean.getDateByTimeAndType together with a weekday index.
     */
    private static final int TODAY_TYPE = 0;
    private static final int YESTERDAY_TYPE = -1;
    private static final int TOMORROW_TYPE = 1;
    /**
     * Today's weekday as an index into the restaurant's opening-hours array, Monday 0 through
     * Sunday 6. It is set in onCreateView and read by both dialogs and by checkPrevDay.
     */
    private int mDayOfWeek;

    private LinearLayout mMenuItem;
    private LinearLayout mMyOrdersItem;
    private LinearLayout mMyFavoritesItem;
    private LinearLayout mMySettingsItem;
    private TextView mMyFavoritesTv;
    private TextView mMySettingsTv;
    private ImageView mMySettingsImageView;
    private ImageView mMyFavouritesImageView;
    /**
     * The activity captured in onCreateView. goToMyOrders and the reply handlers use it for
     * profile lookups and toasts, so they need onCreateView to have run first.
     */
    private Context context;
    private static View field;
    /**
     * Read once in onCreateView, so the hour checks use this snapshot rather than the clock at the
     * moment a dialog appears.
     */
    private Calendar mCalendar;
    private boolean mGoToRestaurantMenuBtnClicked;
    /**
     * Set by checkPrevDay when yesterday's hours still cover the current hour; when set, it
     * suppresses both pop-ups.
     */
    private boolean mNeedCheckPrevDay = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null leaves the fragment without a view, and none of the setup below runs.
        if (getApplication().getRestaurantBean() == null)
            return null;

        mCalendar = Calendar.getInstance();
        // DAY_OF_WEEK counts Sunday as 1 through Saturday as 7. Subtracting 2 gives Monday 0, and
        // Sunday's -1 wraps to 6 on the next line. Example: Wednesday is 4, which gives index 2.
        mDayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK) - 2;
        if (mDayOfWeek < 0)
            mDayOfWeek = mDayOfWeek + 7;
        mGoToRestaurantMenuBtnClicked = false;
        // Uses getActivity() for preferences and settings, so the fragment must be attached. Its
        // reply arrives later through OnFragmentReceivedResponse.
        trySendGCMRegistrationID();

        IWLogs.e("IWaiterApplication", "RestaurantMainMenuFragment onCreateView()");
        View v = inflater.inflate(R.layout.restaurant_main_menu_fragment_layout, container, false);
        context = getActivity();
        mMenuItem = (LinearLayout) v.findViewById(R.id.restaurant_menu);
        mMySettingsItem = (LinearLayout) v.findViewById(R.id.restaurant_my_settings);
        mMySettingsImageView = (ImageView) v.findViewById(R.id.restaurant_main_menu_my_settings_imageView);
        mMyFavouritesImageView = (ImageView) v.findViewById(R.id.restaurant_main_menu_my_favourites_imageView);
        mMySettingsTv = (TextView) v.findViewById(R.id.restaurant_main_menu_my_settings_textView);
        mMyOrdersItem = (LinearLayout) v.findViewById(R.id.restaurant_my_orders_categories_gl);
        TextView mMenuTv = (TextView) v.findViewById(R.id.main_menu_restaurant_menu_tv);
        mMenuTv.setTypeface(IWaiterFonts.get(context).getDaxCompactMedium());
        TextView mMyOrdersTv = (TextView) v.findViewById(R.id.main_menu_my_orders_tv);
        mMyOrdersTv.setTypeface(IWaiterFonts.get(context).getDaxCompactMedium());
        mMyFavoritesItem = (LinearLayout) v.findViewById(R.id.restaurant_my_favorites);
        mMyFavoritesTv = (TextView) v.findViewById(R.id.restaurant_my_favorites_tv);
        mMyFavoritesTv.setTypeface(IWaiterFonts.get(context).getDaxCompactMedium());
        mMySettingsTv.setTypeface(IWaiterFonts.get(context).getDaxCompactMedium());

        //Set drawables
        setDrawable((ImageView) v.findViewById(R.id.restaurant_menu_iv), R.drawable.ic_main_menu_menu_btn);
        setDrawable((ImageView) v.findViewById(R.id.restaurant_my_orders_categories_iv), R.drawable.ic_main_menu_my_orders_btn);
        setDrawable(mMySettingsImageView, R.drawable.ic_main_menu_settings_btn);
        setDrawable(mMyFavouritesImageView, R.drawable.ic_main_menu_creditcard_btn);
        //set onClickListeners

        mMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGoToRestaurantMenuBtnClicked = true;
                // With no cached menu, updateMenu sends a request and openRestaurantMenu runs when
                // the reply arrives. With a cached menu, updateMenu does nothing and the cached
                // reply is opened at once.
                updateMenu();
                if (getApplication().getGetRestaurantMenuResponse() != null) {
                    openRestaurantMenu((GetMenuResponse) getApplication().getGetRestaurantMenuResponse());
                }
            }
        });


        mMyOrdersItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToMyOrders();
            }
        });

        mMyFavoritesItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddCreditCardOrMyFavourites();
            }
        });

        mMySettingsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddCreditCardOrMySettings();
            }
        });
        // Returning true consumes the long press, so the normal click handler does not also fire.
        mMySettingsItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                goToSelectServerFragment();
                return true;
            }
        });
        // Clears the application's additional info every time this view is built.
        getApplication().setAdditionalInfo(null);
        setListeners();

        SharedPreferences sp = context.getSharedPreferences("iWaiter", Context.MODE_PRIVATE);
        // The flag reads false until written, so it is written on the first creation outside demo
        // mode. A demo run never sets it.
        boolean alreadyLaunched = sp.getBoolean("firstLaunch", false);
        if (!alreadyLaunched && !DemoUtils.isDemo()) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("firstLaunch", true);
            ed.commit();

        }

        String name = getApplication().getRestaurantBean().getName();
        IWLogs.d(this.getClass().toString(), "RESTAURANT NAME = " + name);
        if (name != null && !name.isEmpty()) {
            // The name and umbrella colour go on the logo only when the application's restaurant
            // list has more than one entry.
            if (getApplication().getRestaurantList().size() > 1)
                getMainActivity().setRestaurantNameAndColorOnLogo(name, getApplication().getRestaurantBean().getUmbrellaColor());

        }
        // A pending delayed-order bundle sends the user straight into the orders flow. This relies
        // on context having been assigned above, since goToMyOrders reads it.
        if (getApplication().getOrderDelayedBundle() != null) {
            goToMyOrders();
        }
        checkPrevDay();
        // checkPrevDay must run first, since it sets mNeedCheckPrevDay. The hours dialog appears
        // only when today is not marked closed.
        if (getApplication().isNeedShowPopUp() && !mNeedCheckPrevDay) {
            showCloseDialog();
            // showCloseDialog shows nothing when today is open, and this call runs only when today
            // is open, so at most one of the two dialogs appears per creation.
            if (!getApplication().getRestaurantBean().getOpenTime()[mDayOfWeek].isClosed()) {
                showWorkingTimeDialog();
            }
        }


        return v;

    }

    /**
     * Reached only from the long press on the settings tile.
     */
    private void goToSelectServerFragment() {
        getMainActivity().showFragment(FragmentOptions.ID_SELECT_SERVER_POINT);
    }

    /**
     * Sends a menu request for the selected restaurant only when no menu reply is cached yet.
     */
    private void updateMenu() {
        if (getApplication().getGetRestaurantMenuResponse() == null) {
            RestaurantBean restaurantBean = getApplication().getRestaurantBean();
            if (restaurantBean != null) {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("restaurantId", restaurantBean.getId());
                new IWaiterRequest(IWaiterRequest.ID_GET_MENU, params, this, getActivity()).makeRequest();
            }
        }
    }

    /**
     * Searches forward from today for the next day that is not closed and names it in a "sorry, we
     * are closed" dialog. When j reaches 5 without a hit, a generic closed dialog is shown
     * instead. The search runs on a copy of the day, so mDayOfWeek keeps today.
     */
    private void showCloseDialog() {
        if (getApplication().getRestaurantBean().getOpenTime()[mDayOfWeek].isClosed()) {
            // Starts with the first weekday name as a default. It is replaced only when an open
            // day is found.
            String nextDayOpen = Util.daysOfWeek().get(0);
            int dayOfWeek = mDayOfWeek;
            for (int i = 0, j = 0; i < 6; i++, j++) {
                // Past Sunday (index 6) the search restarts at Monday by resetting both the copy
                // and the offset; j keeps counting, so the search still ends after at most six
                // steps.
                if (dayOfWeek + i > 6) {
                    dayOfWeek = 0;
                    i = 0;
                }
                // The generic dialog fires on the sixth step, before that step's day is checked.
                // So at most five days, today included, are examined.
                if (j == 5) {
                    Util.showDialogWhenRestaurantClosed(null, getString(R.string.restaurant_are_closed),
                            getActivity(), new DialogInterface.OnClickListener() {

                                // Either button clears the application's pop-up flag. onCreateView
                                // shows these dialogs only while that flag is set, so they do not
                                // return on later creations.
                                public void onClick(DialogInterface dialog, int which) {
                                    getApplication().setNeedShowPopUp(false);
                                    return;
                                }
                            }, getString(R.string.main_menu_dialog_continue),
                            new DialogInterface.OnClickListener() {
                                // "See more" switches on the info screen's solo mode and opens the
                                // restaurant info screen before clearing the flag.
                                public void onClick(DialogInterface dialog, int which) {
                                    getApplication().setShowRestInfoSolo(true);
                                    getMainActivity().showFragment(FragmentOptions.ID_REST_INFO);
                                    getApplication().setNeedShowPopUp(false);
                                    return;
                                }
                            }, getString(R.string.main_menu_dialog_see_more));
                    break;
                }
                // Example: today is Saturday (5) and closed, Sunday (6) is closed, Monday is open.
                // The steps check 5, then 6; then 5+2 exceeds 6, so both reset, index 0 is
                // checked, and Monday is named in the dialog.
                if (!getApplication().getRestaurantBean().getOpenTime()[dayOfWeek + i].isClosed()) {
                    nextDayOpen = Util.daysOfWeek().get(dayOfWeek + i);
                    Util.showDialogWhenRestaurantClosed(null, getActivity().getResources().getString(R.string.restaurant_main_menu_fragment_sorry_we_closed, nextDayOpen),
                            getActivity(), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    getApplication().setNeedShowPopUp(false);
                                    return;
                                }
                            }, getString(R.string.main_menu_dialog_continue),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    getApplication().setShowRestInfoSolo(true);
                                    getMainActivity().showFragment(FragmentOptions.ID_REST_INFO);
                                    getApplication().setNeedShowPopUp(false);
                                    return;
                                }
                            }, getString(R.string.main_menu_dialog_see_more));
                    break;
                }
            }
        }
    }

    private void showWorkingTimeDialog() {
        // Current time as milliseconds since midnight, from hour and minute only. For 14:30 that
        // is 14*3,600,000 + 30*60,000 = 52,200,000, the same scale as today's hour values below.
        int time = mCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + mCalendar.get(Calendar.MINUTE) * 60 * 1000;
        Log.d("currentTime", "showWorkingTimeDialog: " + time);
        Log.d("Hour", "showWorkingTimeDialog: 10");
        getApplication().getRestaurantBean().getDateByTimeAndType(YESTERDAY_TYPE, false, mDayOfWeek);
        int todayHourFrom = getApplication().getRestaurantBean().getDateByTimeAndType(TODAY_TYPE, true, mDayOfWeek);
        int todayHourTo = getApplication().getRestaurantBean().getDateByTimeAndType(TODAY_TYPE, false, mDayOfWeek);
        Log.d("todayOpenHourFrom", "showWorkingTimeDialog: " + todayHourFrom);
        Log.d("todayOpenHourTo", "showWorkingTimeDialog: " + todayHourTo);
        getApplication().getRestaurantBean().getDateByTimeAndType(TOMORROW_TYPE, true, mDayOfWeek);

        // Outside today's hours, taking the take-away preparation time into account
        if (todayHourFrom != todayHourTo && (time < todayHourFrom || time + (getApplication().getRestaurantBean().getTakeAwayTime() * 60 * 1000) > todayHourTo)) {
            // Flags the out-of-hours state on the application object; nothing in this class clears
            // it.
            getApplication().setCurrentTimeLessOpenTime(true);
            String text = getResources().getString(R.string.new_order_dialog_pickuptime_msg, Util.millisTimeToStr(todayHourFrom), Util.millisTimeToStr(todayHourTo));

            Util.showDialogWhenRestaurantClosed(null, text,
                    getActivity(), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            getApplication().setNeedShowPopUp(false);
                            return;
                        }
                    }, getString(R.string.main_menu_dialog_continue),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getApplication().setShowRestInfoSolo(true);
                            getMainActivity().showFragment(FragmentOptions.ID_REST_INFO);
                            getApplication().setNeedShowPopUp(false);
                            return;

                        }
                    }, getString(R.string.main_menu_dialog_see_more));
        }

    }

    private void checkPrevDay() {
        // Monday (index 0) wraps to Sunday (6), as RestaurantBean.indexPrevDay does.
        int yesterday = mDayOfWeek - 1;
        if (yesterday < 0) {
            yesterday = 6;
        }
        // Yesterday's closing time, on the same millisecond scale as the other hour values.
        int closingTime = getApplication().getRestaurantBean().getDateByTimeAndType(TODAY_TYPE, false, yesterday);
        // Counts whole hours only, so 01:45 is treated as 01:00 when compared with the part of
        // yesterday's hours that runs past midnight.
        int currentTime = mCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
        // The previous day's opening hours run past midnight into today
        if (closingTime > Util.DATE_LENGTH && currentTime < closingTime - Util.DATE_LENGTH) {
            mNeedCheckPrevDay = true;
        }

    }

    private void trySendGCMRegistrationID() {
        SharedPreferences prefs = getActivity().getSharedPreferences(ProfileUtils.PROFILE_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        Settings settings = new Settings(getActivity());

        String iWaiterToken = ProfileUtils.getProfileIWaiterToken(getActivity());

        // The request is sent only when the profile token is not the text "null", a registration
        // ID exists, and it is not yet marked as sent. onUpdateUserInfoFinished sets that mark
        // only after a successful reply, so a failed send is retried the next time the view is
        // created.
        if (!iWaiterToken.equals("null") && !TextUtils.isEmpty(settings.getGCMRegistrationID()) && !settings.isGCMRegistrationIDSended()) {
            Map<String, Object> params = new LinkedHashMap<>();
            // Missing profile values are sent as empty strings.
            params.put("name", prefs.getString(ProfileUtils.PROFILE_NAME_KEY, ""));
            params.put("address", prefs.getString(ProfileUtils.PROFILE_ADDRESS_KEY, ""));
            params.put("phone", prefs.getString(ProfileUtils.PROFILE_PHONE_KEY, ""));
            params.put("androidDeviceToken", settings.getGCMRegistrationID());
            Util.addDeviceInfoToParams(params);
            new IWaiterRequest(IWaiterRequest.ID_UPDATE_USER_INFO, params, this, getActivity()).makeRequest();
        }
    }

    private void setListeners() {
        // One swipe listener is shared by all four tiles, so a right swipe on any of them acts
        // like the back button.
        OnSwipeTouchListener listener = new OnSwipeTouchListener() {
            public void onSwipeRight() {
                onBackButtonPressed();
            }

        };
        mMenuItem.setOnTouchListener(listener);
        mMyOrdersItem.setOnTouchListener(listener);
        mMyFavoritesItem.setOnTouchListener(listener);
        mMySettingsItem.setOnTouchListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().showIWaiterBar();
        // Without a selected restaurant onCreateView made no view, so there is nothing to update.
        if (getView() == null)
            return;
        // Runs on every resume, so the tile reflects a card added or removed on another screen.
        changeAddCardToMyFavouritesIfNeed();
        if (DemoUtils.isDemo()) {
            // In demo mode it waits, takes a screenshot, waits again and opens the cached menu.
            // With no cached menu, openRestaurantMenu shows its error toast.
            DemoUtils.wait(1, new DemoUtils.OnWaitListener() {
                @Override
                public void onTimer() {
                    DemoUtils.takeScreenshot(getActivity());
                    DemoUtils.wait(1, new DemoUtils.OnWaitListener() {
                        @Override
                        public void onTimer() {
                            openRestaurantMenu((GetMenuResponse) getApplication().getGetRestaurantMenuResponse());
                        }
                    });
                }
            });
        }
    }

    private void changeAddCardToMyFavouritesIfNeed() {

        // A card number that is neither empty nor the text "null" switches the tile to favourites;
        // otherwise the tile offers to add a card. openAddCreditCardOrMyFavourites applies the
        // same test, so label and action always match.
        if (!ProfileUtils.getProfileIWaiterCCNumber(getActivity()).equals("null")
                && !ProfileUtils.getProfileIWaiterCCNumber(getActivity()).equals("")) {
            mMyFavoritesTv.setText(getString(R.string.restaurant_main_menu_my_favourites));
            setDrawable(mMyFavouritesImageView, R.drawable.ic_my_favourites);
        } else {
            mMyFavoritesTv.setText(getString(R.string.restaurant_main_menu_add_credit_card));
            setDrawable(mMyFavouritesImageView, R.drawable.ic_main_menu_creditcard_btn);
        }
    }

    private void setDrawable(ImageView v, int resId) {
        int maxWidth = v.getContext().getResources().getDisplayMetrics().widthPixels / 2;
        v.setMaxWidth(maxWidth);
        v.setMaxHeight(maxWidth);

        DisplayImageOptions opt = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).build();
        ImageLoader.getInstance().displayImage("drawable://" + resId, v, opt);


    }

    public static RestaurantMainMenuFragment newInstance() {
        // The arguments bundle is empty; the fragment takes everything it needs from the
        // application object.
        RestaurantMainMenuFragment f = new RestaurantMainMenuFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);
        return f;
    }

    private void openAddCreditCardOrMySettings() {
        // Without a profile token, the user goes to add a card when none is stored, and to
        // settings otherwise. In both cases the next fragment id is then set to settings. With a
        // token, settings opens directly.
        if (ProfileUtils.getProfileIWaiterToken(getActivity()).equals("null")) {
            if (ProfileUtils.getProfileIWaiterCCNumber(getActivity()).equals("null")
                    || ProfileUtils.getProfileIWaiterCCNumber(getActivity()).equals(""))
                getMainActivity().showFragment(FragmentOptions.ID_ADD_CREDIT_CARD);
            else
                getMainActivity().showFragment(FragmentOptions.ID_MY_SETTINGS);

            getApplication().setNextFragmentId(FragmentOptions.ID_MY_SETTINGS);
        } else {
            getMainActivity().showFragment(FragmentOptions.ID_MY_SETTINGS);
        }
    }

    private void openAddCreditCardOrMyFavourites() {
        // With a stored card, favourites are requested with no parameters and shown by
        // openMyFavouritesPage when the reply arrives. Without one, the add-card screen opens and
        // this screen is recorded as the previous fragment.
        if (!ProfileUtils.getProfileIWaiterCCNumber(getActivity()).equals("null")
                && !ProfileUtils.getProfileIWaiterCCNumber(getActivity()).equals("")) {
            new IWaiterRequest(IWaiterRequest.ID_GET_FAVORITE_MENU_ITEM, null, RestaurantMainMenuFragment.this, getActivity())
                    .makeRequest();
        } else {
            getMainActivity().showFragment(FragmentOptions.ID_ADD_CREDIT_CARD);
            getApplication().setPreviousFragmentId(FragmentOptions.ID_RESTAURANT_MAIN_MENU_FRAGMENT);
        }

    }

    @Override
    public void onBackButtonPressed() {
        // Clears the waiter-on-his-way flag before returning to restaurant selection. A right
        // swipe on any tile also ends here.
        getApplication().setWaiterOnHisWay(false);
        getMainActivity().showFragment(FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT);
    }

    public void goToMyOrders() {
        // Orders are fetched for the current restaurant only when a profile token exists.
        // Otherwise the orders screen opens without a fresh list being stored.
        if (!ProfileUtils.getProfileIWaiterToken(context).equals("null") && getApplication().getRestaurantBean() != null) {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("restaurantId", getApplication().getRestaurantBean().getId());
            new IWaiterRequest(IWaiterRequest.ID_GET_VISITOR_ORDERS, params, this, context).makeRequest();
        } else
            getMainActivity().showFragment(FragmentOptions.ID_SHOW_MY_ORDERS_FRAGMENT);
    }

    private void openMyFavouritesPage(GetFavoritesResponse response) {
        // A null or failed reply shows a toast and leaves the screen unchanged.
        if (response != null && !response.hasError()) {
            getApplication().setMyFavouritesDishesList(response.getMyFavouritesDishesList());
            getMainActivity().showFragment(FragmentOptions.ID_MY_FAVOURITES_FRAGMENT);
        } else {
            Toast.makeText(context, getString(R.string.restaurant_main_menu_menu_error_favourite_dishes), Toast.LENGTH_SHORT).show();
        }
    }

    private void openRestaurantMenu(GetMenuResponse response) {
        // Serves fresh replies, the cached reply from a tile click and the demo path. On success
        // it resets the click flag and stores the menu categories before switching to the menu
        // screen.
        if (response != null && !response.hasError()) {
            mGoToRestaurantMenuBtnClicked = false;
            getApplication().setRestaurantMenu(response.getmMenuCategories());
            getApplication().setWaiterOnHisWay(false);
            getMainActivity().showFragment(FragmentOptions.ID_SELECT_MENU_FRAGMENT);
        } else {
            Toast.makeText(context, getString(R.string.restaurant_main_menu_error_restaurant_menu), Toast.LENGTH_SHORT).show();
        }
    }

    private void openOrdersPage(GetVisitorOrdersResponse response) {
        // Reached only from OnFragmentReceivedResponse with a typed orders reply. Success stores
        // the order list and clears the waiter flag before opening the orders screen.
        if (!response.hasError()) {
            getApplication().setOrderList(response.getOrdersList());
            getApplication().setWaiterOnHisWay(false);
            getMainActivity().showFragment(FragmentOptions.ID_SHOW_MY_ORDERS_FRAGMENT);
        } else {
            Toast.makeText(context, getString(R.string.restaurant_main_menu_menu_error_orders_list), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        // Dispatches on the runtime type of the reply. Any other type is ignored, and so is null,
        // since it fails every instanceof test.
        if (serverResponse instanceof GetMenuResponse) {
            openRestaurantMenu((GetMenuResponse) serverResponse);
        } else if (serverResponse instanceof GetVisitorOrdersResponse) {
            openOrdersPage((GetVisitorOrdersResponse) serverResponse);
        } else if (serverResponse instanceof GetFavoritesResponse) {
            openMyFavouritesPage((GetFavoritesResponse) serverResponse);
        } else if (serverResponse instanceof UpdateUserInfoResponse) {
            onUpdateUserInfoFinished((UpdateUserInfoResponse) serverResponse);
        }
    }

    private void onUpdateUserInfoFinished(UpdateUserInfoResponse serverResponse) {
        // Marking the ID as sent stops trySendGCMRegistrationID from sending it again; a failed
        // reply leaves it unmarked.
        if (serverResponse.isResultIsOK()) {
            new Settings(getActivity()).setGCMRegistrationIDSended(true);
        }
    }
}
