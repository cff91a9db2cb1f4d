/*
 * Shows the current order as a review screen. It keeps only the menu categories that hold ordered
 * items, draws one row per item and addon combination with plus and minus buttons, and keeps the
 * items' total, the delivery fee and the pickup time in step. onCreateView reads the order state
 * from the application object and builds the views through createViewsAndAddListeners, then styles
 * them and marks the current step; the views must be found before setTypeFace runs, and the
 * overview flag must be read before the navigation menu is built. The Continue button either goes
 * back to the delivery or takeaway choice in overview mode or runs payOrder. payOrder checks the
 * items, pickup time, phone and name, stores the order in the application and opens a payment
 * screen. A missing phone or name is collected through a dialog that sends an update request, and
 * the reply comes back through OnFragmentReceivedResponse.
 */
package com.jalnetro.jalnetro.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.SplashScreenActivity;
import com.jalnetro.jalnetro.beans.MenuAddonBean.MenuAddonItem;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.PaymentMethodBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.listeners.OnSwipeTouchListener;
import com.jalnetro.jalnetro.other.AdapterTools;
import com.jalnetro.jalnetro.other.DemoUtils;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.UpdateUserInfoResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the back-button handler for the main activity and as the receiver for server replies to
 * the user-info update that this fragment starts.
 */
public class NewOrderFragment extends BaseFragment implements OnBackButtonPressedListener,
        OnFragmentReceivedResponseListener {

    private static final String TAG="NewOrderFragment";
    private static final int TODAY_TYPE = 0;
    private ArrayList<MenuCategoryBean> mOrderedMenu;
    private TextView mTypeCollection;
    private TextView mTypeOrder;
    private View mSurfaceView;
    private View mSurfaceView1;
    private LinearLayout mDeliverySumLl;
    private TextView mCheckoutNavigationStack;
    private TextView mTimeNavigationStack;
    private TextView mAdressNavigationStack;
    private TextView mOverviewNavigationStack;
    private ImageView mCurrentPositionInStack;
    private ImageView mCurrentPositionTick;
    private ImageView mButtonMinus;
    private ImageView mButtonPlus;
    private TextView mBackToMenuTV;
    private View mInflaterView;
    private Calendar mCalendar;
    private SwitchCompat mDeliverySwitch;
    private SwitchCompat mTakeawaySwitch;
    /**
     * Sum of the ordered items after each category's discount, in cents, without delivery; it is
     * recomputed from scratch by calculateTotalSumCents after every quantity change.
     */
    private float mTotalSumCents;
    /**
     * Either mDeliveryAmountCents or 0, depending on whether mTotalSumCents is below
     * mFreeDeliveryAmountCents.
     */
    private float mDeliveryPriceCents;
    /**
     * Order sum in cents from which delivery costs nothing; read once in onCreateView from the
     * restaurant bean.
     */
    private float mFreeDeliveryAmountCents;
    /**
     * Delivery fee in cents that applies below the free-delivery threshold; taken from the
     * application's delivery price or from the restaurant's flat fee.
     */
    private float mDeliveryAmountCents;
    private TextView mPickUpTimeTv;
    private TextView mOrderDate;
    private TextView mTotal;
    private TextView mDeliveryPrice;
    private TextView mDeliveryTv;
    private TextView mAddCommentBtn;
    private Button mContinue;
    private EditText mNewOrderTableET;
    /**
     * When true, the screen is an overview step in the middle of ordering rather than the final
     * checkout, which changes the Continue target, the back navigation and the highlighted step.
     */
    private boolean mNeedShowOverviewScreen;
    private LinearLayout mTypeCollectionLl;
    private LinearLayout mDeliveryTitleLl;
    /**
     * Copied from the application in createViewsAndAddListeners and written back to it in payOrder
     * and setOrderType.
     */
    private boolean mIsDelivery;
    /**
     * The initial true is replaced by the application's value in createViewsAndAddListeners before
     * any other code reads it.
     */
    private boolean mIsTakeAway = true;

    private RestaurantBean mRestaurantBean;

    /**
     * Assigned every time createViewsAndAddListeners runs.
     */
    private TextView mCustomMessage;
    /**
     * Set when the missing-item dialog was shown for a reorder, so that back navigation from a My
     * Orders flow returns to the menu instead of the order list.
     */
    private boolean mItemNotFoundFromReorder;
    List<MenuCategoryBean> restaurantMenu;
    /**
     * IDs of every restaurant menu item that has a row on this screen, passed to
     * AdapterTools.showMinusAndQuantity by the plus and minus handlers.
     */
    private HashSet <Long> mOrderedIds = new HashSet<>();
    /**
     * Header views of each category, keyed by category ID, so that the minus handler can hide a
     * header once its category is empty.
     */
    private HashMap<Long,HeaderViewsContainer> headers = new HashMap<>();
    /**
     * Held from updatePhoneName until the server reply arrives, so that onUserInfoUpdated can save
     * the same phone number.
     */
    private String mPhoneNumber = "";
    private String mUserName = "";


    /**
     * Picks the previous screen from the screen mode and the application's selection flags, then
     * clears the favourites flag on every path.
     */
    @Override
    public void onBackButtonPressed() {
        // At checkout the user came from the address step for delivery orders or from the delivery
        // or takeaway choice otherwise.
        if (!mNeedShowOverviewScreen) {
            if (mIsDelivery) {
                getMainActivity().showFragment(FragmentOptions.ID_DELIVERY_ADDRESS_FRAGMENT);
            } else {
                getMainActivity().showFragment(FragmentOptions.ID_DELIVERY_TAKEAWAY_FRAGMENT);
            }
        }
        else {
            IWLogs.d(TAG,"favourites ? =  " + getApplication().isFavouritesDishesSelected());
            // In overview mode the origin is the favourites list, the order history or the menu,
            // checked in that order.
            if (getApplication().isFavouritesDishesSelected()) {
                getMainActivity().showFragment(FragmentOptions.ID_MY_FAVOURITES_FRAGMENT);
            }
            else if (getApplication().isMyOrdersDishesSelected()){
                // After a reorder with missing items the menu is shown, since the order list would
                // repeat the same reorder.
                if (mItemNotFoundFromReorder){
                    getMainActivity().showFragment(FragmentOptions.ID_SELECT_MENU_FRAGMENT);
                }
                else {
                    getMainActivity().showFragment(FragmentOptions.ID_SHOW_MY_ORDERS_FRAGMENT);
                }
            }
            else  {
                getMainActivity().showFragment(FragmentOptions.ID_SELECT_MENU_FRAGMENT);
            }
        }
        // Cleared on every back path so that a later visit starts without the favourites origin.
        getApplication().setMyFavouritesDishesSelected(false);

    }

    /**
     * The bundle is empty; all state comes from the application object when the view is created.
     */
    public static NewOrderFragment newInstance() {
        NewOrderFragment fragment = new NewOrderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public NewOrderFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        IWLogs.d(TAG,"onCreateView called");
        // Converted to cents first, so that every later comparison works on cent values, e.g. a
        // threshold of 200.0 becomes 20000.
        mFreeDeliveryAmountCents = Util.doubleToCents(getApplication().getRestaurantBean().getFreeDeliveryAmount());

        // Restaurants with active delivery prices use the price chosen in the application, and the
        // rest use their single delivery fee.
        if (getApplication().getRestaurantBean().hasActiveDeliveryPrices()) {
            mDeliveryAmountCents = Util.doubleToCents(getApplication().getDeliveryPrice());
        } else {
            mDeliveryAmountCents = Util.doubleToCents(getApplication().getRestaurantBean().getDeliveryFee());
        }
        mInflaterView = inflater.inflate(R.layout.new_order_layout,container,false);
        mPickUpTimeTv = ((TextView)mInflaterView.findViewById(R.id.new_order_pickup_time));
        mNewOrderTableET = (EditText) mInflaterView.findViewById(R.id.new_order_table_et);

        // A stored hour and minute that are both zero or more are shown as they are; otherwise the
        // pickup time starts from now plus the restaurant's delta for the current order type.
        if (getApplication().getPickUpHour()>=0 && getApplication().getPickUpMinute()>=0) {
            setPickupTime();
        } else {
            mRestaurantBean = getApplication().getRestaurantBean();
            mCalendar = Calendar.getInstance();
            setShiftedPickupTime(mCalendar.get(Calendar.HOUR_OF_DAY),
                    mCalendar.get(Calendar.MINUTE),
                    mRestaurantBean.getPickupTimeDelta(getApplication().isWantTakeaway(),
                            getApplication().isWantDelivery()));
        }
        createViewsAndAddListeners(inflater,container);
        setTypeFace(mInflaterView);
            IWLogs.d(TAG,"onCreateView() finished");
        // Read only after createViewsAndAddListeners; code in there that needs the flag runs
        // later, inside the click listener.
        mNeedShowOverviewScreen = IWaiterApplication.getInstance().isNeedShowOverviewScreen();
        createStackNavigationMenu();

        // The delivery fee rows show only for a delivery order at the final checkout step.
        if (mIsDelivery && !mNeedShowOverviewScreen){
            setVisibilityDeliveryLl(View.VISIBLE);
        }
        else {
            setVisibilityDeliveryLl(View.GONE);
        }

        // Overview mode hides the order type block and labels the button as a plain continue,
        // while checkout labels it as going to payment.
        if (mNeedShowOverviewScreen) {
            mTypeCollectionLl.setVisibility(View.GONE);
            mSurfaceView1.setVisibility(View.GONE);
            mContinue.setText(R.string.new_order_continue);
        }
        else {
            mTypeCollectionLl.setVisibility(View.VISIBLE);
            mSurfaceView1.setVisibility(View.VISIBLE);
            mContinue.setText(R.string.new_order_go_to_payment);

        }

            // Runs after mCustomMessage has been looked up in createViewsAndAddListeners, so the
            // view is never read before it is set.
            mCustomMessage.setText(getApplication().getAdditionalInfo());

        // In demo mode a chain of two one-unit waits takes a screenshot, then switches the
        // language and restarts from the splash screen with the dish counter reset.
        if  (DemoUtils.isDemo()) {
            DemoUtils.wait(1, new DemoUtils.OnWaitListener() {
                @Override
                public void onTimer() {
                    DemoUtils.takeScreenshot(getActivity());
                    DemoUtils.wait(1, new DemoUtils.OnWaitListener() {
                        @Override
                        public void onTimer() {
                            if(DemoUtils.changeLanguage(getActivity())){
                                DemoUtils.SELECTED_DISHES_NUMBER = 0;
                                Intent newLanguageIntent = new Intent(getActivity(),SplashScreenActivity.class);
                                getActivity().finish();
                                startActivity(newLanguageIntent);
                            }
                        }
                    });
                }
            });
        }

        return mInflaterView;
    }



    /**
     * Shows or hides the delivery title, the delivery sum row and the separator view together, so
     * that the three never disagree.
     */
    private void setVisibilityDeliveryLl(int visibility) {
        mDeliveryTitleLl.setVisibility(visibility);
        mDeliverySumLl.setVisibility(visibility);
        mSurfaceView.setVisibility(visibility);
    }

    /**
     * Finds the four step labels, styles them, then marks the current step: the menu step in
     * overview mode, otherwise the checkout step, by hiding its position image and showing its
     * tick.
     */
    private void createStackNavigationMenu() {

        mOverviewNavigationStack = (TextView) mInflaterView.findViewById(R.id.stack_activities_menu);
        mTimeNavigationStack = (TextView) mInflaterView.findViewById(R.id.stack_activities_time);
        mAdressNavigationStack = (TextView) mInflaterView.findViewById(R.id.stack_activities_place);
        mCheckoutNavigationStack = (TextView) mInflaterView.findViewById(R.id.stack_activities_checkout);
        setTypefaceNavigationMenu();


        if (mNeedShowOverviewScreen){
            mCurrentPositionInStack =(ImageView) mInflaterView.findViewById(R.id.iv_menu_navigation_stack) ;
            mCurrentPositionTick =(ImageView) mInflaterView.findViewById(R.id.iv_tick_menu);
        }
        else {
            mCurrentPositionInStack =(ImageView) mInflaterView.findViewById(R.id.iv_checkout_navigation_stack) ;
            mCurrentPositionTick =(ImageView) mInflaterView.findViewById(R.id.iv_tick_checkout);
        }
        mCurrentPositionInStack.setVisibility(View.INVISIBLE);
        mCurrentPositionTick.setVisibility(View.VISIBLE);
    }

    private void setTypefaceNavigationMenu() {

        // The current step gets the bold face and the other end step gets the medium one, so only
        // one step stands out.
        if (mNeedShowOverviewScreen) {
            mOverviewNavigationStack.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactBold());
            mCheckoutNavigationStack.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        }

        else {
            mCheckoutNavigationStack.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactBold());
            mOverviewNavigationStack.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
            // At checkout the address step is greyed when the order is not a delivery order, since
            // that step was skipped.
            if (!getApplication().isWantDelivery()){
                mAdressNavigationStack.setTextColor(getResources().getColor(R.color.iwaiter_dark_grey));
            }
        }

        mTimeNavigationStack.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mAdressNavigationStack.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
    }

    /**
     * Adds mDeliveryShift minutes to the given time, wraps it into one day and stores the result
     * in the application, then shows it. Example: 23:50 plus 20 gives 1450 minutes, 1450 % 1440 =
     * 10, so 00:10; 00:05 minus 30 gives -25, plus 1440 = 1415, so 23:35.
     */
    private void setShiftedPickupTime(int pickUpHour, int pickUpMinute, int mDeliveryShift){
        int curTimeMin = pickUpHour * 60 + pickUpMinute + mDeliveryShift;
        if (curTimeMin < 0) {
            curTimeMin += 1440;
        }
        curTimeMin = curTimeMin % 1440;

        int newHour = curTimeMin / 60;
        int newMinute = curTimeMin % 60;
        if (newHour == 24) {
            getApplication().setPickUpHour(0);
        } else {
            getApplication().setPickUpHour(newHour);
        }
        getApplication().setPickUpMinute(newMinute);
        setPickupTime();
    }

    /**
     * Shows whatever hour and minute the application holds, so callers must store the time first.
     */
    private void setPickupTime(){
        mPickUpTimeTv.setText(
                Util.getFormattedTime(getApplication().getPickUpHour(),
                        getApplication().getPickUpMinute()));
    }

    /**
     * Looks up the screen's views, copies the order type from the application, builds the ordered
     * menu, computes the totals and the delivery fee, shows any missing-item dialog, adds the item
     * rows and finally attaches the listeners.
     */
    private void createViewsAndAddListeners(LayoutInflater inflater, ViewGroup container){

        mOrderDate = (TextView) mInflaterView.findViewById(R.id.new_order_date_tv);
        mTotal = (TextView) mInflaterView.findViewById(R.id.new_order_total_sum_tv);
        // Only the Danish locale formats the date with the device locale; every other locale
        // formats the month in English.
        if (String.valueOf( getResources().getConfiguration().locale).equals("da_DK")) {
            mOrderDate.setText(new SimpleDateFormat("dd.MMM yyyy",getResources().getConfiguration().locale).format(new Date()));
        }
        else{
            mOrderDate.setText(new SimpleDateFormat("dd.MMM yyyy", Locale.ENGLISH).format(new Date()));
        }

        mIsTakeAway = getApplication().isWantTakeaway();
        mIsDelivery = getApplication().isWantDelivery();
        mAddCommentBtn = (TextView) mInflaterView.findViewById(R.id.new_order_add_comment_tv);

        mDeliveryTv = (TextView) mInflaterView.findViewById(R.id.new_order_delivery_title_tv);
        mDeliveryTitleLl = (LinearLayout) mInflaterView.findViewById(R.id.new_order_delivery_title_ll);
        mDeliverySumLl = (LinearLayout) mInflaterView.findViewById(R.id.new_order_delivery_sum_ll);
        mSurfaceView =  mInflaterView.findViewById(R.id.surfaceView15);
        mSurfaceView1 =  mInflaterView.findViewById(R.id.surfaceView30);
        mTypeCollectionLl = (LinearLayout) mInflaterView.findViewById(R.id.new_order_type_collection_ll);
        mTypeOrder = (TextView) mInflaterView.findViewById(R.id.new_order_type_order);
        mTypeCollection = (TextView) mInflaterView.findViewById(R.id.new_order_type_collection_tv);
        // The collection type line shows only when the application reports that
        // isUserPressAssapButton is true.
        if (IWaiterApplication.getInstance().isUserPressAssapButton()) {
            mTypeCollection.setVisibility(View.VISIBLE);
        }
        else {
            mTypeCollection.setVisibility(View.GONE);
        }

        TextView mDeliveryPostcode = (TextView) mInflaterView.findViewById(R.id.new_order_delivery_postcode_tv);
        String postcode = ProfileUtils.getProfilePostcode(getActivity());
        // A profile postcode that Util.isEmptyProfileString rejects is shown as an empty field.
        if(Util.isEmptyProfileString(postcode)) {
            postcode = "";
        }

        mDeliveryPrice = (TextView) mInflaterView.findViewById(R.id.new_order_delivery_price_tv);
        setTypeface(mDeliveryPostcode,mDeliveryPrice);
        mDeliveryPostcode.setText(postcode);


        restaurantMenu = getApplication().getRestaurantMenu();
        // The ordered menu holds the same category objects as the restaurant menu, so quantity
        // changes from the plus and minus buttons show in both lists.
        mOrderedMenu = createOrderedMenu(restaurantMenu);
        mTotalSumCents = calculateTotalSumCents(mOrderedMenu);
        // The comparison is strict: with a threshold of 20000 cents, a total of 19999 pays the fee
        // and a total of 20000 pays nothing.
        if (mTotalSumCents < mFreeDeliveryAmountCents) {
            mDeliveryPriceCents = mDeliveryAmountCents;
        }
        else {
            mDeliveryPriceCents = 0;
        }

        setDeliveryPrice(mDeliveryPrice, mDeliveryPriceCents);

        // The shown total includes delivery only for delivery orders, while mTotalSumCents itself
        // always stays the items' sum.
        if (mIsDelivery) {
            setDeliveryPrice(mDeliveryPrice, mDeliveryPriceCents);
            setTotalPrice(mTotalSumCents + mDeliveryPriceCents);
            mTypeOrder.setText(getResources().getString(R.string.my_orders_row_delivery));

        }
        else {
            setTotalPrice(mTotalSumCents);
            mTypeOrder.setText(getResources().getString(R.string.delivery_takeaway_collection));
        }

        if (getResources().getBoolean(R.bool.is_table_need)){
            mInflaterView.findViewById(R.id.new_order_table_ll).setVisibility(View.VISIBLE);
        }

        setOrderNumber(mInflaterView);

        LinearLayout mMenuLayout = (LinearLayout) mInflaterView.findViewById(R.id.new_order_ll);
        // A missing-item dialog takes precedence over a missing-addon dialog; each flag is cleared
        // after its dialog is shown, so each dialog appears once.
        if (getApplication().isNeedShowDialogMissingItem() && !(getApplication().getMissingOrderedItem().isEmpty())){
            createMissingItemOrAddonDialog(createStringItemNotFound(getApplication().getMissingOrderedItem()));
            mItemNotFoundFromReorder = true;
            getApplication().setNeedShowDialogMissingItem(false);
        }
        else if (getApplication().isNeedShowDialogMissingAddon() && !(getApplication().getMissingOrderedAddons().isEmpty())){
            createMissingItemOrAddonDialog(createStringAddonNotFound(getApplication().getMissingOrderedAddons()));
            getApplication().setNeedShowDialogMissingAddon(false);
        }
        // Rows are added after the dialogs are created; the dialogs do not block this code from
        // running.
        addOrderedDishes(inflater, container, mMenuLayout);

        mContinue = (Button) mInflaterView.findViewById(R.id.new_order_pay_bill_btn);
        // Looked up again on every view creation; onResume and the rest of onCreateView use the
        // instance found here.
        mCustomMessage = (TextView) mInflaterView.findViewById(R.id.new_order_custom_message);

        // A non-empty comment is shown and the button offers to edit it; otherwise the button
        // offers to add one.
        if ((getApplication().getAdditionalInfo() != null) &&
                (!getApplication().getAdditionalInfo().equals(""))) {
            mCustomMessage.setVisibility(View.VISIBLE);
            mCustomMessage.setText(getApplication().getAdditionalInfo());
            mAddCommentBtn.setText(getString(R.string.new_order_edit_comment));
        } else {
            mAddCommentBtn.setText(getString(R.string.new_order_add_comment));
        }

        setListeners();
    }

    /**
     * Writes the currency and the formatted cent value into the given view, e.g. 4500 cents shows
     * as the currency followed by Util.priceInCentsToString(4500).
     */
    private void setDeliveryPrice(TextView priceTv, float deliveryPriceCent) {
        String deliveryPrice = getApplication().getRestaurantBean().getCurrency() + " " + Util.priceInCentsToString(deliveryPriceCent);
        priceTv.setText(deliveryPrice);

    }

    private void setTypeface(TextView quantityTv, TextView postcodeTv, TextView priceTv) {
        postcodeTv.setTypeface( IWaiterFonts.get(getActivity()).getDaxCompactRegular());
        quantityTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        postcodeTv.setTypeface( IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        priceTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
    }

    /**
     * The postcode view ends up with the medium face, since the second call replaces the first.
     */
    private void setTypeface(TextView postcodeTv, TextView priceTv) {
        postcodeTv.setTypeface( IWaiterFonts.get(getActivity()).getDaxCompactRegular());
        postcodeTv.setTypeface( IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        priceTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
    }

    /**
     * Rounds the float sum to the nearest whole cent before formatting, e.g. 12345.6 becomes
     * 12346.
     */
    private void setTotalPrice(double totalPriceInCents) {
        mTotal.setText(
                getApplication().getRestaurantBean().getCurrency() + " "
                        + Util.priceInCentsToString(Math.round(totalPriceInCents)));
    }

    private void setListeners(){

        // In overview mode Continue saves the rounded items-only total and returns to the delivery
        // or takeaway choice; at checkout it runs the payment checks.
        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNeedShowOverviewScreen) {
                    getApplication().setTotalOrderSum(Util.centsToDouble(Math.round(mTotalSumCents)));
                    getMainActivity().showFragment(FragmentOptions.ID_DELIVERY_TAKEAWAY_FRAGMENT);
                }
                else {
                    payOrder();
                }
            }
        });

        mAddCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The customize screen edits the order comment; onResume shows the new text when
                // this screen comes back.
                getMainActivity().showFragment(FragmentOptions.ID_CUSTOMIZE_ORDER_FRAGMENT);
            }
        });


        ScrollView scrollView = (ScrollView) mInflaterView.findViewById(R.id.new_order_scroll_view);

        // A right swipe on the scroll view and on the root view both act like the back button, so
        // the gesture works whether or not it starts over the list.
        scrollView.setOnTouchListener(new OnSwipeTouchListener(){
            @Override
            public void onSwipeRight() {

                onBackButtonPressed();
            }
        });

        mInflaterView.setOnTouchListener(new OnSwipeTouchListener() {
            @Override
            public void onSwipeRight() {
                onBackButtonPressed();
            }
        });

    }

    /**
     * Milliseconds since midnight from the current hour and minute, ignoring seconds. Example:
     * 14:30 gives 14*3600000 + 30*60000 = 52200000.
     */
    private int getCurrentTimeInMillis(){
        Time now = new Time();
        now.setToNow();
        return now.hour*1000*60*60
                        +now.minute*60*1000;
    }

    /**
     * Looks up the opening-time entry for the given day type and day index, and returns either its
     * opening hour or its closing hour, depending on isOpenHourFrom.
     */
    private int getDateByTimeAndType(int dayType, boolean isOpenHourFrom, int dayIndex){
        // getOpenTypeIntDay gives an index into the array returned by getOpenTime.
        int typeInt = IWaiterApplication.getInstance().getRestaurantBean().getOpenTypeIntDay(dayType, dayIndex);
        RestaurantBean.OpenTime openTime = IWaiterApplication.getInstance().getRestaurantBean().getOpenTime()[typeInt];
        int from = openTime.getOpenHourFrom();
        int to = openTime.getOpenHourTo();
        int time;
        if (isOpenHourFrom){
            time = from;
        }
        else {
            time = to;
        }
        return time;
    }

    /**
     * Runs the checks in order: at least one ordered item, a valid pickup time, then a stored
     * phone and name. A failed time check ends the method, since checkPickupTime shows its own
     * dialog. Missing contact details open a dialog, and the user has to press Continue again
     * afterwards.
     */
    private void payOrder(){
        IWLogs.d(TAG,"onClick() called");
        if (isOrdered(mOrderedMenu)) {
            if (checkPickupTime()) {

                if (checkPhoneNumber() && checkNameUser()){

                    // The minimum is compared with the items-only total in checkDeliveryMinAmount,
                    // so the delivery fee does not count toward it.
                    float deliveryMinAmount = Util.doubleToCents(getApplication().getRestaurantBean().getDeliveryMinAmount());
                    checkDeliveryMinAmount(deliveryMinAmount);

                    // The application object carries the order into the payment screens, so it
                    // must be filled before navigating.
                    getApplication().setOrderedMenu(mOrderedMenu);
                    getApplication().setWantDelivery(mIsDelivery);
                    getApplication().setWantTakeaway(mIsTakeAway);
                    getApplication().setTotalOrderSum(Util.centsToDouble(Math.round(mTotalSumCents)));

                    String tableStr = mNewOrderTableET.getText().toString();
                    // An empty table field is stored as table 0.
                    if (TextUtils.isEmpty(tableStr)) {
                        getApplication().setTable(0);
                    }
                    else {
                        getApplication().setTable(Integer.parseInt(tableStr));
                    }

                    if (mIsDelivery) {
                        // The shown delivery price text is kept for later screens, only for
                        // delivery orders.
                        getApplication().setDeliveryPriceForText(mDeliveryPrice.getText().toString());
                    }

                    // A restaurant with card payment as its only method goes straight to the
                    // card screens: fragment 11 when a card is saved, 9 otherwise. Any other
                    // combination of methods goes to fragment 16.
                    if (getApplication().getRestaurantBean().getPaymentMethodsList().size() == 1
                            && getApplication().getRestaurantBean().getPaymentMethodsList().get(0).getPaymentMethodType()
                            == PaymentMethodBean.CARD_PAYMENT_METHOD_TYPE){
                        Log.d(this.getClass().toString(), "Only card payment received");

                        if (ProfileUtils.isCardSaved(getActivity())) {
                            getMainActivity().showFragment(FragmentOptions.ID_CVV);
                        }
                        else {
                            getMainActivity().showFragment(FragmentOptions.ID_ADD_CREDIT_CARD);
                        }
                    }
                    else {
                        Log.d(getClass().toString(), "More than two payment methods received");
                        getMainActivity().showFragment(FragmentOptions.ID_SELECT_PAYMENT_METHOD);
                    }
                }
                else {
                    createPhoneNameDialog();
                }

            }
        }
        else {
            IWLogs.d(TAG,"onClick() the order is empty");
        }
    }

    /**
     * For delivery orders whose items total falls below the minimum, shows a dialog naming the
     * minimum, e.g. a minimum of 10000 cents with items of 8000. It returns nothing, and payOrder
     * carries on after it.
     */
    private void checkDeliveryMinAmount(float deliveryMinAmount) {
        if (mIsDelivery) {
            if (deliveryMinAmount > mTotalSumCents) {
                Util.showDialog(null,
                        getString(R.string.dilog_min_delivery_error_title)
                                + getApplication().getRestaurantBean().getCurrency() + " "
                                + Util.priceInCentsToString(deliveryMinAmount),
                        getActivity(), null, getString(R.string.dialog_btn_ok_cap), null, null);
            }
        }
    }

    /**
     * Switches the order type: the pickup time moves by the change in the restaurant's delta, e.g.
     * from a delta of 15 to 45 minutes gives a shift of +30, and then the flags and the shown
     * total are updated.
     */
    private void setOrderType(boolean isTakeaway, boolean isDelivery, float totalSumCents, int deliveryPriceCents) {

        mRestaurantBean=getApplication().getRestaurantBean();
        // The old delta must be read from the current flags before they are overwritten below.
        int prevDeltaTime = mRestaurantBean.getPickupTimeDelta(mIsTakeAway, mIsDelivery);
        int newDeltaTime = mRestaurantBean.getPickupTimeDelta(isTakeaway, isDelivery);
        // shift the pickup time by the difference between the old and new delta times
        setShiftedPickupTime(getApplication().getPickUpHour(),
                getApplication().getPickUpMinute(), newDeltaTime-prevDeltaTime);

        mIsTakeAway = isTakeaway;
        mIsDelivery = isDelivery;

        // The caller supplies the delivery price to add; the fragment's mDeliveryPriceCents is not
        // used here.
        setTotalPrice(deliveryPriceCents + totalSumCents);
        getApplication().setWantDelivery(mIsDelivery);
        getApplication().setWantTakeaway(mIsTakeAway);
    }

    /**
     * Returns false and may correct the stored time when the restaurant bean rejects the pickup
     * time; it also runs from onResume, so the correction can happen without a Continue press.
     */
    private boolean checkPickupTime() {

        boolean isValid = true;
        mRestaurantBean = getApplication().getRestaurantBean();
        int pickupTime;
        // a pickup at hour 0 counts as the next day, unless the current time was found outside
        // today's opening hours
        if (!IWaiterApplication.getInstance().isCurrentTimeLessOpenTime() && getApplication().getPickUpHour() == 0) {
            // Example: 00:15 in this case gives (15 + 1440) * 60000 = 87300000 ms, a time on the
            // next day.
            pickupTime = (getApplication().getPickUpMinute() + 1440 * 1) * 60 * 1000;

        } else {
            // Example: 12:30 gives (12*60 + 30) * 60000 = 45000000 ms since midnight.
            pickupTime = (getApplication().getPickUpHour() * 60 +
                    getApplication().getPickUpMinute()) * 60 * 1000;
        }

        // The last argument is five minutes in milliseconds; any non-null result is an error text.
        String errStr = mRestaurantBean.isPickTimeValid(pickupTime,
                mIsDelivery,
                mIsTakeAway, getActivity(), 5 * 60 * 1000);

        if (errStr != null) {
            // When the time is earlier than the restaurant's minimum, the minimum replaces it. A
            // minimum of 87300000 ms gives hour 24 and minute 15, which is stored as 00:15.
            int minTime = mRestaurantBean.getMinimumTime(getApplication().isWantDelivery(),
                    getApplication().isWantTakeaway());
            if (minTime > pickupTime) {
                int minHour = minTime / 1000 / 60 / 60;
                int minMinute = minTime / 1000 / 60 % 60;
                if (minHour == 24) {
                    getApplication().setPickUpHour(0);
                }
                else {
                    getApplication().setPickUpHour(minHour);
                }
                getApplication().setPickUpMinute(minMinute);
                setPickupTime();
            }
            // The error dialog is left out only when the current time is before opening and the
            // error is the minimum-time message; in every other case it is shown.
            if(IWaiterApplication.getInstance().isCurrentTimeLessOpenTime()
                    && !errStr.contains(getResources().getString(R.string.new_order_dialog_pickuptime_min_time_err))){
                Util.showDialog(null,
                        errStr,
                        getActivity(), null,
                        getString(R.string.dialog_btn_ok_cap), null, null);
            }
            else if(!IWaiterApplication.getInstance().isCurrentTimeLessOpenTime()){
                Util.showDialog(null,
                        errStr,
                        getActivity(), null,
                        getString(R.string.dialog_btn_ok_cap), null, null);
            }
            // Any error text makes the check fail, even when the time was corrected above.
            isValid = false;
        }
        return isValid;
    }

    /**
     * Works like the correction step of checkPickupTime, but starts from the current time, passes
     * one minute in milliseconds as the allowance, and never shows a dialog.
     */
    private void setCorrectPickupTime(){
        mRestaurantBean = getApplication().getRestaurantBean();
        Time now = new Time();
        now.setToNow();

        int hour = now.hour;
        int min = now.minute;
        int pickupTime;
        // At hour 0 the time is pushed a full day ahead, unless the current time was found outside
        // today's opening hours, as in checkPickupTime.
        if(!IWaiterApplication.getInstance().isCurrentTimeLessOpenTime() && hour == 0){
            pickupTime = (min + 1440*1)*60*1000;

        }
        else {
            pickupTime = (hour*60+min)*60*1000;
        }

        String errStr = mRestaurantBean.isPickTimeValid(pickupTime,
                mIsDelivery,
                mIsTakeAway,getActivity(),60*1000);

        // The stored pickup time changes only when the restaurant's minimum is later than now;
        // otherwise it is left as it was.
        if (errStr !=null){
            int minTime=mRestaurantBean.getMinimumTime(getApplication().isWantDelivery(),getApplication().isWantTakeaway());
            if (minTime>pickupTime) {
                int minHour = minTime / 1000 / 60 / 60;
                int minMinute = minTime / 1000 / 60 % 60;
                if (minHour == 24) {
                    getApplication().setPickUpHour(0);
                }
                else {
                    getApplication().setPickUpHour(minHour);
                }
                getApplication().setPickUpMinute(minMinute);
                setPickupTime();
            }
        }
    }

    /**
     * The profile string "null" counts as a missing phone; any other value, including an empty
     * one, counts as present.
     */
    private boolean checkPhoneNumber(){
        boolean mIsPhoneNumber = true;
        String phoneNumber = ProfileUtils.getProfilePhone(getActivity());
        if (phoneNumber.equals("null")){
            mIsPhoneNumber = false;
        }
        return mIsPhoneNumber;
    }

    /**
     * Same rule as checkPhoneNumber: only the literal string "null" counts as a missing name.
     */
    private boolean checkNameUser(){
        boolean mIsNameUser = true;

        String userName = ProfileUtils.getProfileName(getActivity());
        if (userName.equals("null")){
            mIsNameUser = false;
        }
        return mIsNameUser;
    }

    /**
     * Saves the name and phone to the local profile straight away and also sends them to the
     * server; this fragment receives the reply in OnFragmentReceivedResponse.
     */
    private void updatePhoneName(String phoneNumber,String name) {

        mPhoneNumber = phoneNumber;
        mUserName = name;

        Context ctx = getActivity();

        Map<String, Object> paramsForUpdate = new LinkedHashMap<>();
        paramsForUpdate.put("name", name);
        paramsForUpdate.put("phone", phoneNumber);

        // Device details are added to the request parameters after the name and phone.
        Util.addDeviceInfoToParams(paramsForUpdate);
        new IWaiterRequest(IWaiterRequest.ID_UPDATE_USER_INFO,
                paramsForUpdate, this,getActivity()).makeRequest();

        ProfileUtils.saveUser(ctx,name, ProfileUtils.getProfileAddress(ctx), phoneNumber,
                ProfileUtils.getProfilePostcode(ctx));

    }

    /**
     * Asks for whichever of phone and name is missing. The OK button is given a null listener and
     * then a listener of its own in onShow, so a click with invalid input leaves the dialog open
     * instead of dismissing it.
     */
    private void createPhoneNameDialog(){
        final Context ctx = getActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
        TextView titleTv = new TextView(ctx);
        final EditText etTel = new EditText(ctx);
        final EditText etName = new EditText(ctx);

        titleTv.setText(getString(R.string.please_fill_phone_name));
        titleTv.setTypeface(IWaiterFonts.get(ctx).getDaxCompactRegular());
        titleTv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        titleTv.setPadding(0,15,0,15);
        titleTv.setTextSize(20);
        titleTv.setTextColor(getResources().getColor(R.color.iwaiter_theme_color_3));

        dialogBuilder.setCustomTitle(titleTv);

        LinearLayout ll = new LinearLayout(ctx);
        ll.setPadding(25, 0, 25, 0);

        // Each field is added only when its value is missing, so the dialog has one or two inputs.
        if (!checkPhoneNumber() && !checkNameUser()) {
            fillPhoneEt(ctx, etTel,ll);
            fillNameEt(ctx,etName,ll);
        }
        else if (!checkPhoneNumber()) {
            fillPhoneEt(ctx, etTel,ll);
        }
        else if (!checkNameUser()) {
            fillNameEt(ctx,etName,ll);
        }

        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        dialogBuilder.setView(ll);

        dialogBuilder.setPositiveButton(getString(R.string.dialog_btn_ok_cap), null);

        final AlertDialog alert = dialogBuilder.create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button yesBtn = (Button) alert.findViewById(android.R.id.button1);
                yesBtn.setTypeface(IWaiterFonts.get(ctx).getDaxCompactMedium());
                yesBtn.setTextColor(getResources().getColor(R.color.iwaiter_theme_color_3));
                yesBtn.setTextSize(18);
                yesBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The profile is checked again on each click. With both values missing, &&
                        // stops at an invalid phone, so only the phone field gets an error text.
                        // If no branch matches, the dialog stays open.
                        if (!checkPhoneNumber() && isTelNumberFilledCorrectly(etTel)
                                && !checkNameUser() && isNameFilledCorrectly(etName)) {

                            updatePhoneName(etTel.getText().toString(),etName.getText().toString());
                            alert.dismiss();
                        }
                        else if (!checkPhoneNumber() && checkNameUser() && isTelNumberFilledCorrectly(etTel) ){

                            // Only the phone was missing, so the stored name is sent unchanged
                            // with the new phone.
                            updatePhoneName(etTel.getText().toString(),ProfileUtils.getProfileName(ctx));
                            alert.dismiss();

                        }
                        else if (checkPhoneNumber() && !checkNameUser() && isNameFilledCorrectly(etName)) {

                            // Only the name was missing, so the stored phone is sent unchanged
                            // with the new name.
                            updatePhoneName(ProfileUtils.getProfilePhone(ctx),
                                    etName.getText().toString());
                            alert.dismiss();
                        }
                    }
                });
            }
        });

        alert.show();
    }

    private void fillNameEt(Context ctx, EditText etName, LinearLayout ll) {
        etName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        etName.setTypeface(IWaiterFonts.get(ctx).getDaxCompactRegular());
        etName.setTextSize(24);
        etName.setHint(R.string.new_order_fragment_missing_name);
        etName.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT));
        ll.addView(etName);
    }

    private void fillPhoneEt(Context ctx, EditText etTel, LinearLayout ll) {

        etTel.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
        etTel.setTypeface(IWaiterFonts.get(ctx).getDaxCompactRegular());
        etTel.setTextSize(24);
        etTel.setHint(R.string.new_order_fragment_missing_phone);
        etTel.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT));
        ll.addView(etTel);
    }

    /**
     * Accepts 4 to 15 characters inclusive and sets an error text on the field otherwise; e.g.
     * "123" fails the minimum and 16 digits fail the maximum. Only the length is checked.
     */
    private boolean isTelNumberFilledCorrectly(EditText tel) {

        boolean isFilled = false;
        if (tel.getText().length() < 4){
            tel.setError(getMainActivity().getResources().getString(R.string.new_order_fragment_enter_phone_min));
        }
        else if (tel.getText().length() > 15){
            tel.setError(getMainActivity().getResources().getString(R.string.new_order_fragment_enter_phone_max));
        }
        else {
            isFilled = true;
        }

        return isFilled;
    }

    /**
     * Any non-empty text is accepted; an empty field gets an error text and fails.
     */
    private boolean isNameFilledCorrectly(EditText name) {

        boolean isFilled=true;

        if (name.getText().length() == 0){
            name.setError(getMainActivity().getResources().getString(R.string.new_order_fragment_enter_name));
            isFilled=false;
        }

        return isFilled;
    }

    /**
     * An order ID of 0 leaves the number view with its layout text.
     */
    private void setOrderNumber(View v) {
        if (getApplication().getOrderId() != 0) {
            TextView mOrderNumber = (TextView) v.findViewById(R.id.new_order_order_number_tv);
            mOrderNumber.setText(getString(R.string.new_order_order) + " #" + getApplication().getOrderId());
        }
    }


    /**
     * Inflates one row for each ordered addon combination of each item in each ordered category,
     * so the same item can have several rows with their own quantities. Each row's buttons are
     * bound to that row's addon list, and the category header is drawn on the category's first row
     * only.
     */
    private void addOrderedDishes(LayoutInflater inflater, ViewGroup container, LinearLayout mMenuLayout) {
        View mMenuItemLayout;
        ImageView mMinus;
        ImageView mPlus;

        for (MenuCategoryBean menuCategory: mOrderedMenu) {
            TextView mMenuItemName;
            TextView mMenuItemPrice;
            TextView mQuantity;
            TextView mItemDiscount;
            TextView mItemDiscountPrice;
            View mItemDiscountLt;
            boolean isHeaderPrinted=false;

            for (MenuItemBean menuItem: menuCategory.getMenuItems()) {
            // Each list of addons in getOrderedAddonsSet is one combination, counted by
            // getQuantityForOrderedAddons.
            for (List<MenuAddonItem> orderedAddons : menuItem.getOrderedAddonsSet()) {
                int quantity = menuItem.getQuantityForOrderedAddons(orderedAddons);

                mOrderedIds.add(menuItem.getRestaurantMenuItemId());

                mMenuItemLayout = inflater.inflate(R.layout.menu_category_item_layout, container, false);
                mMenuLayout.addView(mMenuItemLayout);
                
                // printHeader returns true, so every later row of the same category skips the
                // header.
                if (!isHeaderPrinted){
                    isHeaderPrinted = printHeader(menuCategory, mMenuItemLayout);
                }

                mPlus = (ImageView) mMenuItemLayout.findViewById(R.id.menu_item_plus_btn);
                mMinus = (ImageView) mMenuItemLayout.findViewById(R.id.menu_item_minus_btn);
                mQuantity = (TextView) mMenuItemLayout.findViewById(R.id.menu_item_quantity_tv);
                mMenuItemName = (TextView) mMenuItemLayout.findViewById(R.id.menu_item_tv);
                mMenuItemPrice = (TextView) mMenuItemLayout.findViewById(R.id.menu_item_price_tv);
                mItemDiscount = (TextView) mMenuItemLayout.findViewById(R.id.menu_item_dicount_tv);
                mItemDiscountPrice = (TextView) mMenuItemLayout.findViewById(R.id.menu_item_discount_price_tv);
                mItemDiscountLt = mMenuItemLayout.findViewById(R.id.menu_item_discount_lt);

                Typeface mDaxCompactMedium = IWaiterFonts.get(getActivity()).getDaxCompactMedium();
                mMenuItemName.setTypeface(mDaxCompactMedium, Typeface.BOLD);
                mItemDiscount.setTypeface(mDaxCompactMedium, Typeface.BOLD);
                mMenuItemPrice.setTypeface(mDaxCompactMedium);
                mItemDiscountPrice.setTypeface(mDaxCompactMedium);

                // The name and the price stack one addon per line below the item, so both views
                // keep their lines aligned.
                StringBuilder nameStr = new StringBuilder(menuItem.getTitle());
                StringBuilder priceStr = new StringBuilder(
                        getApplication().getRestaurantBean().getCurrency() + " " + Util.priceToString(
                                Util.centsToDouble(
                                        menuItem.getPriceWithAddonWithoutDiscountCents(orderedAddons))));

                for (MenuAddonItem addon : orderedAddons) {
                    // Addons whose price position is -1 are prefixed with "+ ", and the others are
                    // indented with spaces.
                    if (addon.getPricePosition() == -1) {
                        nameStr.append("\n" + "+ ");
                    } else {
                        nameStr.append("\n" + "   ");
                    }
                    nameStr.append(addon.getTitle());

                    priceStr.append("\n").append(getApplication().getRestaurantBean().getCurrency()).append(" ");
                    priceStr.append(Util.priceToString(addon.getPrice(-1)));
                }

                mMenuItemName.setText(nameStr.toString());
                mMenuItemPrice.setText(priceStr.toString());
                mPlus.setColorFilter(getResources().getColor(R.color.iwaiter_theme_color_3));
                mMinus.setColorFilter(getResources().getColor(R.color.iwaiter_theme_color_3));
                mMinus.setVisibility(View.VISIBLE);
                mQuantity.setTypeface(mDaxCompactMedium);
                mQuantity.setTextColor(getResources().getColor(R.color.iwaiter_theme_color_3));

                mQuantity.setText(String.valueOf(quantity) + "x");
                addPlusMinusBtnClickListeners(menuItem, menuCategory, mPlus, mMinus, mQuantity, mMenuItemName, mMenuItemPrice,
                        orderedAddons, mItemDiscountLt, mItemDiscountPrice);

                // The discount row shows only for a category discount above zero. Example: 5000
                // cents per unit, quantity 2 and 10 % give 5000*2*10/100 = 1000 cents taken off.
                if (menuCategory.getDiscount() > 0){

                    mItemDiscountLt.setVisibility(View.VISIBLE);
                    mItemDiscount.setText(String.format("- %d%% %s",menuCategory.getDiscount(),
                            getActivity().getString(R.string.new_order_discount)));

                    float discountPriceCents = (float)(menuItem.getPriceWithAddonWithoutDiscountCents(orderedAddons)*quantity *
                            menuCategory.getDiscount()/100.0);
                    mItemDiscountPrice.setText("- "
                            + getApplication().getRestaurantBean().getCurrency() + " "
                            + Util.priceInCentsToString(discountPriceCents));
                }
            }
          }
        }
    }


    /**
     * Builds the dialog text: the missing-item heading followed by one "- title" line per item.
     */
    private StringBuilder createStringItemNotFound(ArrayList<MenuItemBean> missingItem){
        StringBuilder missingMessage = new StringBuilder();
        missingMessage.append(getActivity().getString(R.string.my_orders_fragment_missing_item));
        for (int i=0; i<missingItem.size() ; i++){

            missingMessage.append("- ").append(missingItem.get(i).getTitle()).append("\n");
        }
        return missingMessage;
    }

    /**
     * Same format as createStringItemNotFound, with the missing-addons heading and one line per
     * addon.
     */
    private StringBuilder createStringAddonNotFound(ArrayList<MenuAddonItem> missingAddons){
        StringBuilder missingMessage = new StringBuilder();
        missingMessage.append(getActivity().getString(R.string.my_orders_fragment_missing_addons));

        for (int i=0; i<missingAddons.size() ; i++){

            missingMessage.append("- ").append(missingAddons.get(i).getTitle()).append("\n");
        }
        return missingMessage;
    }

    /**
     * The OK listener does nothing, so pressing it only closes the dialog.
     */
    private void createMissingItemOrAddonDialog(StringBuilder missingMessage){

        DialogInterface.OnClickListener dialogListener= new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        };

        Util.showDialog(null,missingMessage.toString(),getActivity(),dialogListener,getActivity().getString(R.string.dialog_btn_ok_cap),null, null);

    }


    /**
     * Must run after createViewsAndAddListeners, because it styles fields such as mOrderDate,
     * mTotal and mContinue that are found there.
     */
    private void setTypeFace(View v){
        Typeface mDaxCompactRegular = IWaiterFonts.get(getActivity()).getDaxCompactRegular();
        Typeface mDaxCompactMedium = IWaiterFonts.get(getActivity()).getDaxCompactMedium();
        Typeface daxCompactBold = IWaiterFonts.get(getActivity()).getDaxCompactBold();
        ((TextView)v.findViewById(R.id.new_order_order_number_tv)).setTypeface(daxCompactBold);
        mOrderDate.setTypeface(daxCompactBold);
        mTotal.setTypeface(mDaxCompactMedium);
        ((TextView)v.findViewById(R.id.new_order_tot_tv)).setTypeface(mDaxCompactRegular);
        ((TextView)v.findViewById(R.id.new_order_customize)).setTypeface(mDaxCompactRegular);
        mDeliveryTv.setTypeface(mDaxCompactRegular);
        mPickUpTimeTv.setTypeface(mDaxCompactMedium);
        mNewOrderTableET.setTypeface(mDaxCompactRegular);
        mAddCommentBtn.setTypeface(mDaxCompactMedium);
        ((TextView) v.findViewById(R.id.new_order_custom_message)).setTypeface(mDaxCompactMedium);
        ((TextView)v.findViewById(R.id.new_order_type_collection_tv)).setTypeface(mDaxCompactRegular);
        ((TextView) v.findViewById(R.id.new_order_table_tv)).setTypeface(mDaxCompactRegular);
        mTypeOrder.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mTypeCollection.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mContinue.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());

    }

    /**
     * Shows the category title and separator inside the given row and records them in headers for
     * the minus handler; it always returns true.
     */
    private boolean printHeader(MenuCategoryBean menuCategory, View mMenuItemLayout) {

        TextView mCategoryTitle = (TextView) mMenuItemLayout.findViewById(R.id.menu_category_header_tv);
        mCategoryTitle.setTextColor(getResources().getColor(R.color.iwaiter_theme_color_3));
        mCategoryTitle.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactRegular());
        mCategoryTitle.setVisibility(View.VISIBLE);
        mCategoryTitle.setText(menuCategory.getTitle());
        View separator =mMenuItemLayout.findViewById(R.id.grey_separator);
        separator.setVisibility(View.VISIBLE);

        headers.put(menuCategory.getId(), new HeaderViewsContainer(mCategoryTitle, separator));

        return true;
    }

    /**
     * Binds one row's plus and minus buttons to its item and addon combination. Each click changes
     * the quantity, recomputes the totals and rewrites the row's discount amount.
     */
    private void addPlusMinusBtnClickListeners(final MenuItemBean menuItem, final MenuCategoryBean menuCategory, final ImageView plusBtn, final ImageView minusBtn, final TextView quantityTv,
                                               final TextView menuItemName, final TextView menuItemPrice, final List<MenuAddonItem> orderedAddons,
                                               final View discountLt, final TextView menuItemDiscount) {

        plusBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IWLogs.d(TAG+".mPlus",String.valueOf(menuItem.getTitle()));
                        menuItem.addItemWithAddon(1,orderedAddons);
                        // addTotal recomputes the whole sum and the delivery fee, so the delivery
                        // threshold is checked again on each click.
                        addTotal();

                        plusBtn.setVisibility(View.INVISIBLE);
                        AdapterTools.showMinusAndQuantity(menuItem,minusBtn,quantityTv,mOrderedIds,orderedAddons,false);
                        plusBtn.setVisibility(View.VISIBLE);

                        // Rounded to whole cents, e.g. 333 cents * 1 * 15 / 100 = 49.95, which
                        // gives 50.
                        float discountPriceCents = Math.round(menuItem.getPriceWithAddonWithoutDiscountCents(orderedAddons)
                                * menuItem.getQuantityForOrderedAddons(orderedAddons) *
                                menuCategory.getDiscount() / 100.0);

                        menuItemDiscount.setText("- " + getApplication().getRestaurantBean().getCurrency() + " "
                                + Util.priceInCentsToString(discountPriceCents));
                    }
                }
        );

        minusBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IWLogs.d(TAG+".mMinus",String.valueOf(menuItem.getTitle()));

                        // The quantity is decreased before the minus button is hidden and shown
                        // again, so showMinusAndQuantity sees the new count.
                        menuItem.decreaseItemQuantity(orderedAddons);
                        minusBtn.setVisibility(View.GONE);
                        AdapterTools.showMinusAndQuantity(menuItem, minusBtn,quantityTv,mOrderedIds,orderedAddons,false);
                        deductTotal();

                        double discountPriceCents = Math.round(menuItem.getPriceWithAddonWithoutDiscountCents(orderedAddons)
                                * menuItem.getQuantityForOrderedAddons(orderedAddons) *
                                menuCategory.getDiscount() / 100.0);

                        menuItemDiscount.setText("- " + getApplication().getRestaurantBean().getCurrency() + " "
                                + Util.priceInCentsToString(discountPriceCents));

                        // When this combination reaches zero, the whole row is hidden rather than
                        // removed, so the header entries for other rows stay valid.
                        if (menuItem.getQuantityForOrderedAddons(orderedAddons) == 0) {
                            menuItemPrice.setVisibility(View.GONE);
                            menuItemName.setVisibility(View.GONE);
                            minusBtn.setVisibility(View.GONE);
                            plusBtn.setVisibility(View.GONE);
                            quantityTv.setVisibility(View.GONE);
                            discountLt.setVisibility(View.GONE);
                            boolean backToMenu = true;

                            // A category's header is hidden when none of its items has a positive
                            // getQuantity; backToMenu stays true only when no item in any category
                            // has one.
                            for (MenuCategoryBean category : mOrderedMenu) {
                                boolean eraseHeader = true;

                                for (MenuItemBean item : category.getMenuItems()) {
                                    if (item.getQuantity() > 0) {

                                        eraseHeader = false;
                                        backToMenu = false;
                                        break;
                                    }
                                }

                                if (eraseHeader){

                                    HeaderViewsContainer viewsContainer = headers.get(category.getId());
                                    viewsContainer.mHeader.setVisibility(View.GONE);
                                    viewsContainer.mSeparator.setVisibility(View.GONE);

                                }
                            }

                            // With nothing left, the comment is cleared, Continue is hidden and
                            // the application's ordered IDs are emptied; the dialog button returns
                            // to the menu and turns delivery off.
                            if (backToMenu) {

                                getApplication().setAdditionalInfo(null);
                                Util.showDialog(getString(R.string.new_order_no_order_title),
                                        getString(R.string.new_order_no_order_msg),
                                        getActivity(),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                getMainActivity().showFragment(FragmentOptions.ID_SELECT_MENU_FRAGMENT);
                                                getApplication().setWantDelivery(false);
                                            }
                                        }, getString(R.string.new_order_back_to_menu), null, null);
                                mContinue.setVisibility(View.GONE);
                                getApplication().getOrderedIds().clear();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Refreshes the comment text after returning from the customize screen. Outside demo mode it
     * then checks the pickup time again, which can show a dialog and correct the stored time.
     */
    @Override
    public void onResume(){
        if ((getApplication().getAdditionalInfo() != null) &&
                (!getApplication().getAdditionalInfo().equals(""))) {
            mCustomMessage.setText(getApplication().getAdditionalInfo());
            mAddCommentBtn.setText(getString(R.string.new_order_edit_comment));
        } else {
            mAddCommentBtn.setText(getString(R.string.new_order_add_comment));
        }

        super.onResume();
        if (!DemoUtils.isDemo()) {
            checkPickupTime();
        }
    }

    /**
     * Returns true once any item in any category has a positive quantity; an empty list gives
     * false.
     */
    private boolean isOrdered(ArrayList<MenuCategoryBean> orderedMenu) {
        boolean hasOrdered = false;
        for (MenuCategoryBean menuCategoryItem : orderedMenu) {
            for (MenuItemBean menuItem : menuCategoryItem.getMenuItems()) {
                if (menuItem.getQuantity() > 0) {
                    hasOrdered = true;
                    break;
                }
            }
            if (hasOrdered){
                break;
            }
        }
        return hasOrdered;
    }

    /**
     * Adds each ordered item's total after its category's discount. The sum is a float in cents,
     * and it is rounded when shown or stored.
     */
    private float calculateTotalSumCents(ArrayList<MenuCategoryBean> orderedMenu) {
        float totalSumCents = 0;
        for (MenuCategoryBean menuCategoryBean: orderedMenu) {
            for (MenuItemBean menuItem: menuCategoryBean.getMenuItems()) {
                if (menuItem.isOrdered()) {
                    totalSumCents += menuItem.getTotalPriceCents(menuCategoryBean.getDiscount());
                }
            }
        }
        return totalSumCents;
    }

    /**
     * Keeps each category that has at least one item with a positive quantity, in the menu's
     * order; the same category objects are added, not copies.
     */
    private  ArrayList<MenuCategoryBean> createOrderedMenu(List<MenuCategoryBean> menu) {
        ArrayList<MenuCategoryBean> orderedMenu = new ArrayList<>();
        for (MenuCategoryBean menuCategory: menu) {
            for (MenuItemBean menuItem: menuCategory.getMenuItems()) {
                if (menuItem.getQuantity() > 0) {
                    orderedMenu.add(menuCategory);
                    break;
                }
            }
        }
        return orderedMenu;
    }

    /**
     * Called after a plus click; the body is the same as deductTotal, since both recompute
     * everything from the current quantities.
     */
    public void addTotal() {
        mTotalSumCents = calculateTotalSumCents(mOrderedMenu);
        checkDeliveryPriceCent();

        // The shown total adds delivery as onCreateView does; the stored sum stays the items' sum.
        if (mIsDelivery) {
            setDeliveryPrice(mDeliveryPrice, mDeliveryPriceCents);
            setTotalPrice(mTotalSumCents + mDeliveryPriceCents);
        } else {
            setTotalPrice(mTotalSumCents);
        }
        // The application receives the items-only sum, rounded to whole cents and converted back
        // to a decimal amount.
        getApplication().setTotalOrderSum(Util.centsToDouble(Math.round(mTotalSumCents)));
    }



    /**
     * Called after a minus click; it recomputes from the current quantities just like addTotal.
     */
    public void deductTotal() {
        mTotalSumCents = calculateTotalSumCents(mOrderedMenu);
        checkDeliveryPriceCent();

        // The shown total adds delivery as onCreateView does; the stored sum stays the items' sum.
        if (mIsDelivery) {
            setDeliveryPrice(mDeliveryPrice, mDeliveryPriceCents);
            setTotalPrice(mTotalSumCents + mDeliveryPriceCents);
        } else {
            setTotalPrice(mTotalSumCents);
        }
        getApplication().setTotalOrderSum(Util.centsToDouble(Math.round(mTotalSumCents)));

    }

    /**
     * Uses the same rule as createViewsAndAddListeners: the fee applies only while the items' sum
     * is strictly below the free-delivery threshold.
     */
    private void checkDeliveryPriceCent() {
        if (mTotalSumCents < mFreeDeliveryAmountCents) {
            mDeliveryPriceCents = mDeliveryAmountCents;
        }
        else {
            mDeliveryPriceCents = 0;
        }
    }

    /**
     * Only the user-info update reply is handled; any other response type is ignored.
     */
    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        if (serverResponse instanceof UpdateUserInfoResponse) {
            onUserInfoUpdated((UpdateUserInfoResponse)serverResponse);
        }
    }

    /**
     * On success the phone kept by updatePhoneName is saved again to the profile; on failure a red
     * error dialog is shown, while the local profile already holds the new values.
     */
    private void onUserInfoUpdated(UpdateUserInfoResponse response) {
        if (response.isResultIsOK()) {
            ProfileUtils.saveProfilePhone(getActivity(), mPhoneNumber);
        } else {
            Util.showDialog(getString(R.string.my_profile_dialog_title),
                    getString(R.string.my_profile_dialog_updating_info_error),
                    getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }, getString(R.string.dialog_btn_ok_cap), null, null, Util.RED);
        }
    }

    /**
     * Holds the header title and separator from a category's first row, so that they can be hidden
     * together.
     */
    private class HeaderViewsContainer {

        private HeaderViewsContainer(TextView header, View separator){
            mHeader =header;
            mSeparator =separator;
        }
        private TextView mHeader;
        private View mSeparator;
    }

}
