/*
 * Lets the user choose delivery or takeaway, and either ASAP or a picked pickup time, then routes
 * to the address screen or the order screen. The choices live in the shared application object:
 * the want-delivery and want-takeaway flags, the pickup hour and minute, and the ASAP and
 * choose-time flags. The fragment reads them in onCreateView and writes them back on each change.
 * Switching mode goes through setOrderType, which shifts an ASAP time by the difference between
 * the two modes' pickup deltas. ASAP recalculation goes through setCorrectPickupTime, which checks
 * the current time against the restaurant's rules, and each stored time change ends in
 * setPickupTime redrawing the label.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.Util;

import java.util.Calendar;

public class DeliveryTakeawayFragment extends BaseFragment implements OnBackButtonPressedListener {

    private static final String TAG = "DeliveryTakeawayFragment";

    private TextView mDeliveryText;
    private TextView mCollectionText;
    private TextView mTimeTv;
    private ImageView mCurrentPositionInStack;
    private TextView mLabelTime;
    private TextView mLabelChoose;
    private TextView mChooseDeliveryTakeawayText;
    private ImageView mCurrentPositionTick;

    private Button mAsapButton;
    private Button mChooseTimeButton;
    private Button mContinue;
    private ImageView mDeliveryButtonIv;
    private ImageView mTakeawayButtonIv;
    private LinearLayout mDeliveryLl;
    private LinearLayout mTakeawayLl;

    private RestaurantBean mRestaurantBean;
    /**
     * mIsDelivery and mIsTakeAway hold the mode used for delta calculations and written to the
     * application, while mDeliveryIsPressed and mTakeawayIsPressed decide the Continue route and
     * are set opposite to each other by the setYesNo methods.
     */
    private boolean mIsDelivery;
    private boolean mDeliveryIsPressed;
    /**
     * The initial true is replaced from the application in onCreateView.
     */
    private boolean mIsTakeAway = true;
    private boolean mTakeawayIsPressed;
    /**
     * A snapshot of the restaurant's capabilities taken in onCreateView, used for row visibility,
     * the delivery-only auto-select and the dialog fallback; setDeliveryIsActive and
     * setTakeawayIsActive query the restaurant again instead.
     */
    private boolean isCanDelivery, isCanTakeaway;
    private Context mContext;
    private Calendar mCalendar;

    /**********************************************
     STACK NAVIGATION PART
     **********************************************/
    private TextView mMenuNavigationStack;
    private TextView mTimeNavigationStack;
    private TextView mPlaceNavigationStack;
    private TextView mCheckoutNavigationStack;

    private View mInflaterView;
    private LinearLayout chooseTimeLinearLayout;

    /**
     * The arguments bundle is empty, because all state comes from the application object.
     */
    public static DeliveryTakeawayFragment newInstance() {
        DeliveryTakeawayFragment f = new DeliveryTakeawayFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        IWLogs.d(TAG, "onCreateView called");
        mInflaterView = inflater.inflate(R.layout.delivery_takeway_fragment_layout, container, false);
        // These reads must come before createViewAndButtons, which uses the capability flags for
        // row visibility and for selecting delivery automatically.
        mIsTakeAway = getApplication().isWantTakeaway();
        mIsDelivery = getApplication().isWantDelivery();
        isCanDelivery = getApplication().getRestaurantBean().isCanDelivery();
        isCanTakeaway = getApplication().getRestaurantBean().isCanTakeaway();

        mContext = getActivity();
        mRestaurantBean = getApplication().getRestaurantBean();
        createStackNavigationMenu();
        createViewAndButtons();

        // In ASAP mode this writes a fresh pickup time into the application, so the check below
        // finds it set. In choose-time mode it leaves the stored, user-picked time alone.
        setCorrectPickupTimeIfAsapPressed();

        // A negative hour or minute means no time is stored yet, for example in choose-time mode
        // before anything was picked. In that case the current time plus the mode's delta is used,
        // so 11:50 with a 30-minute delta gives 12:20.
        if (getApplication().getPickUpHour() >= 0 && getApplication().getPickUpMinute() >= 0) {
            setPickupTime();
        } else {
            mCalendar = Calendar.getInstance();
            setShiftedPickupTime(mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE),
                    mRestaurantBean.getPickupTimeDelta(getApplication().isWantTakeaway(), getApplication().isWantDelivery()));
        }

        // The delivery call runs last, so it decides the final images and pressed flags, while the
        // label text comes only from the takeaway call. With both flags false, the first call
        // shows the delivery text and the second leaves takeaway highlighted.
        setYesNoTakeawayButton(mIsTakeAway);
        setYesNoDeliveryButton(mIsDelivery);

        return mInflaterView;
    }

    private void createStackNavigationMenu() {
        mMenuNavigationStack = (TextView) mInflaterView.findViewById(R.id.stack_activities_menu);
        mTimeNavigationStack = (TextView) mInflaterView.findViewById(R.id.stack_activities_time);
        mPlaceNavigationStack = (TextView) mInflaterView.findViewById(R.id.stack_activities_place);
        mCheckoutNavigationStack = (TextView) mInflaterView.findViewById(R.id.stack_activities_checkout);

        setTypefaceNavigationMenu();

        mCurrentPositionInStack = (ImageView) mInflaterView.findViewById(R.id.iv_time_navigation_stack);
        mCurrentPositionTick = (ImageView) mInflaterView.findViewById(R.id.iv_tick_time);

        mCurrentPositionTick.setVisibility(View.VISIBLE);
        mCurrentPositionInStack.setVisibility(View.INVISIBLE);
    }

    private void setTypefaceNavigationMenu() {
        mMenuNavigationStack.setTypeface(IWaiterFonts.get(mContext).getDaxCompactMedium());
        mTimeNavigationStack.setTypeface(IWaiterFonts.get(mContext).getDaxCompactBold());
        mPlaceNavigationStack.setTypeface(IWaiterFonts.get(mContext).getDaxCompactMedium());
        mCheckoutNavigationStack.setTypeface(IWaiterFonts.get(mContext).getDaxCompactMedium());

    }

    /**
     * The view lookups come first because setDeliveryIsActive, called below for delivery-only
     * restaurants, already uses the ASAP button, the time label, the choose label and the time
     * text.
     */
    private void createViewAndButtons() {

        initializeChooseTimeLinearLayout();
        mAsapButton = (Button) mInflaterView.findViewById(R.id.asap_btn);
        mChooseTimeButton = (Button) mInflaterView.findViewById(R.id.choose_time_btn);
        mContinue = (Button) mInflaterView.findViewById(R.id.pay_btn);
        mDeliveryButtonIv = (ImageView) mInflaterView.findViewById(R.id.delivery_iv);
        mTakeawayButtonIv = (ImageView) mInflaterView.findViewById(R.id.takeaway_iv);

        mDeliveryText = (TextView) mInflaterView.findViewById(R.id.delivery_text);
        mCollectionText = (TextView) mInflaterView.findViewById(R.id.takeaway_text);
        mChooseDeliveryTakeawayText = (TextView) mInflaterView.findViewById(R.id.tv_choose_label);
        mTimeTv = (TextView) mInflaterView.findViewById(R.id.tv_order_time);

        mDeliveryLl = (LinearLayout) mInflaterView.findViewById(R.id.delivery_ll);
        mTakeawayLl = (LinearLayout) mInflaterView.findViewById(R.id.takeaway_ll);

        mLabelTime = (TextView) mInflaterView.findViewById(R.id.tv_label_time_asap);

        setTakeAwayAndDeliveryButtonVisibility();

        // if restaurant has only delivery - we automatically turn on delivery button
        if (isCanDelivery && !isCanTakeaway) {
            setDeliveryIsActive();
        }

        mDeliveryButtonIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDeliveryIsActive();
            }
        });

        mTakeawayButtonIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTakeawayIsActive();
            }
        });

        setTypefaceAllView();
        setAsapOrChooseButtonPressed();

        // This runs on every touch event, not only on release, and consumes it. Each down, move
        // and up therefore marks ASAP in the application and recalculates the time.
        mAsapButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mAsapButton.setPressed(true);
                mChooseTimeButton.setPressed(false);
                mLabelTime.setText(R.string.delivery_takeaway_fragment_label_asap);
                IWaiterApplication.getInstance().setUserPressChooseTimeButton(false);
                IWaiterApplication.getInstance().setUserPressAssapButton(true);
                setCorrectPickupTime();
                return true;
            }
        });

        // Only the final release opens the time picker.
        mChooseTimeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    chooseTime();
                }
                return true;
            }
        });

        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IWaiterApplication.getInstance().setNeedShowOverviewScreen(false);
                // Only delivery is checked against the minimum order, and the route is chosen by
                // the pressed flag rather than by mIsDelivery. The message is the title string
                // followed by the currency, a space and the minimum amount.
                if (mDeliveryIsPressed) {
                    if (isTotalLessMinDeliveryAmount()) {
                        showErrorDeliveryDialog(null, getString(R.string.dilog_min_delivery_error_title) + getApplication()
                                .getRestaurantBean().getCurrency()
                                + " " + getApplication().getRestaurantBean().getDeliveryMinAmount());
                    } else {
                        getMainActivity().showFragment(FragmentOptions.ID_DELIVERY_ADDRESS_FRAGMENT);
                    }
                } else {
                    getMainActivity().showFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
                }
            }
        });
    }

    private void setTakeAwayAndDeliveryButtonVisibility() {
        mDeliveryLl.setVisibility(isCanDelivery ? View.VISIBLE : View.GONE);
        // Takeaway is also shown when delivery is not offered, so at least one row stays visible
        // even if the restaurant reports neither option.
        mTakeawayLl.setVisibility(isCanTakeaway || !isCanDelivery ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the choose-time flag is read, and when it is unset ASAP is assumed. The ASAP flag is
     * then rewritten to the opposite value so the pair agrees.
     */
    private void setAsapOrChooseButtonPressed() {
        if (IWaiterApplication.getInstance().isUserPressChooseTimeButton()) {
            mChooseTimeButton.setPressed(true);
            mAsapButton.setPressed(false);
            mLabelTime.setText(R.string.delivery_takeaway_fragment_label_time);
            IWaiterApplication.getInstance().setUserPressAssapButton(false);
        } else {
            mAsapButton.setPressed(true);
            mChooseTimeButton.setPressed(false);
            mLabelTime.setText(R.string.delivery_takeaway_fragment_label_asap);
            IWaiterApplication.getInstance().setUserPressAssapButton(true);
        }
    }

    /**
     * This is called first so that the ASAP button's pressed state matches the stored choice
     * before setOrderType and the ASAP recalculation test it.
     */
    private void setDeliveryIsActive() {
        setAsapOrChooseButtonPressed();
        if (getApplication().getRestaurantBean().isCanDelivery()) {
            Time now = new Time();
            now.setToNow();

            // The time is milliseconds since midnight without seconds, so 14:30 gives 14*3,600,000
            // + 30*60,000 = 52,200,000.
            int nowMillis = now.hour * 1000 * 60 * 60 + now.minute * 60 * 1000;
            // A non-null result is an error message to show, and null means delivery is allowed at
            // this time.
            String errStr = mRestaurantBean.isDeliveryTimeValid(nowMillis, getActivity());
            mDeliveryIsPressed = true;
            mTakeawayIsPressed = false;

            mChooseDeliveryTakeawayText.setText(R.string.delivery_takeaway_choose_time_delivery);

            // At most one dialog appears, and an hours error takes precedence over the
            // minimum-order check. In both cases the mode still switches to delivery below, and
            // the dialog's OK handler may switch it back.
            if (errStr != null) {
                showErrorDeliveryDialog(null, errStr);
            } else if (isTotalLessMinDeliveryAmount()) {
                showErrorDeliveryDialog(null, getString(R.string.dilog_min_delivery_error_title) + getApplication()
                        .getRestaurantBean().getCurrency()
                        + " " + getApplication().getRestaurantBean().getDeliveryMinAmount());
            }

            // setOrderType reads the old mode from mIsDelivery and mIsTakeAway to shift the time,
            // so nothing earlier in this method changes them.
            setOrderType(false, true);
            setCorrectPickupTimeIfAsapPressed();
        }
    }

    private void setTakeawayIsActive() {
        setAsapOrChooseButtonPressed();
        // When the restaurant does not offer takeaway, nothing happens beyond restoring the ASAP
        // or choose-time state.
        if (getApplication().getRestaurantBean().isCanTakeaway()) {
            mTakeawayIsPressed = true;
            mDeliveryIsPressed = false;
            mChooseDeliveryTakeawayText.setText(R.string.delivery_takeaway_choose_time_takeaway);

            setOrderType(true, false);
            setCorrectPickupTimeIfAsapPressed();
        }
    }

    private void setCorrectPickupTimeIfAsapPressed() {
        if (mAsapButton.isPressed()) {
            setCorrectPickupTime();
        }
    }

    private void showErrorDeliveryDialog(String title, String message) {
        Util.showDialog(title, message, getActivity(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK falls back to takeaway when the restaurant offers it, and otherwise delivery
                // stays selected. Afterwards the ASAP or choose-time state is restored from the
                // application.
                if (isCanTakeaway) {
                    mDeliveryIsPressed = false;
                    mTakeawayIsPressed = true;
                    setTakeawayIsActive();
                }
                setAsapOrChooseButtonPressed();
            }
        }, getString(R.string.dialog_btn_ok_cap), null, null);
    }

    private boolean isTotalLessMinDeliveryAmount() {
        // The comparison is strict, so a total equal to the minimum passes.
        return getApplication().getTotalOrderSum() < getApplication().getRestaurantBean().getDeliveryMinAmount();
    }

    /**
     * A shift is applied only in ASAP mode, so a time the user picked by hand is kept, and only to
     * a time already set, so the -1 of no time chosen yet is not shifted.
     */
    private void setShiftedPickupTimeIfAsapPressed(int hour, int minute, int delta) {
        if (mAsapButton.isPressed() && hour >= 0) {
            setShiftedPickupTime(hour, minute, delta);
        }
    }

    private void setCorrectPickupTime() {
        // The bean is read again so that the application's current restaurant is used.
        mRestaurantBean = getApplication().getRestaurantBean();
        Time now = new Time();
        now.setToNow();

        int hour = now.hour;
        int min = now.minute;

        // 00:15 after closing gives (15 + 1440) * 60,000 = 87,300,000 ms, and 13:05 gives 785 *
        // 60,000 = 47,100,000 ms.
        int pickupTime;
        if (!(IWaiterApplication.getInstance().isCurrentTimeLessOpenTime()) && hour == 0) { // after midnight: count the time past 24:00
            pickupTime = (min + 24 * 60) * 60 * 1000;
        } else {
            pickupTime = (hour * 60 + min) * 60 * 1000;
        }
        // On an error the time moves forward to the restaurant's minimum time and never backward:
        // if that minimum is already at or before now, nothing changes. When the check passes, the
        // time becomes now plus the mode's delta, as when no time was chosen yet.
        if (mRestaurantBean.isPickTimeValid(pickupTime, mIsDelivery, mIsTakeAway, getActivity(), 60000) != null) {
            // getPickupTimeDelta takes takeaway first, while isPickTimeValid and getMinimumTime
            // take delivery first, so keep each argument order as written.
            int minTime = mRestaurantBean.getMinimumTime(getApplication().isWantDelivery(), getApplication().isWantTakeaway());
            if (minTime <= pickupTime) {
                return;
            }
            // This splits milliseconds since midnight into an hour and a minute, so 66,600,000
            // gives 18 and 30. A minimum of exactly 86,400,000 gives hour 24, which is stored as
            // 0.
            int minHour = minTime / 1000 / 60 / 60;
            int minMinute = minTime / 1000 / 60 % 60;
            if (minHour == 24) {
                getApplication().setPickUpHour(0);
            } else {
                getApplication().setPickUpHour(minHour);
            }
            getApplication().setPickUpMinute(minMinute);
            setPickupTime();
        } else {
            // The raw clock hour and minute are used here, not the past-midnight value computed
            // above.
            setShiftedPickupTime(hour, min, mRestaurantBean.getPickupTimeDelta(mIsTakeAway, mIsDelivery));
        }
    }

    /**
     * Adds delta minutes to hour:minute and wraps the result into one day. For example, 23:50 + 30
     * gives 1460, then 20, which is 00:20, and 00:10 - 30 gives -20, then 1420, which is 23:40. A
     * single 1440 is added to a negative total, which covers totals down to -1440.
     */
    private void setShiftedPickupTime(int hour, int minute, int delta) {
        int curTimeMin = hour * 60 + minute;
        curTimeMin += delta;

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

    private void setPickupTime() {
        mTimeTv.setText(Util.getFormattedTime(getApplication().getPickUpHour(), getApplication().getPickUpMinute()));
    }

    private void setOrderType(boolean isTakeaway, boolean isDelivery) {
        mRestaurantBean = getApplication().getRestaurantBean();
        // An ASAP time shifts by the change in delta: with takeaway at 20 and delivery at 45
        // minutes, switching to delivery turns 12:20 into 12:45. The old delta is read from the
        // fields before they are overwritten below.
        int prevDeltaTime = mRestaurantBean.getPickupTimeDelta(mIsTakeAway, mIsDelivery);
        int newDeltaTime = mRestaurantBean.getPickupTimeDelta(isTakeaway, isDelivery);
        setShiftedPickupTimeIfAsapPressed(getApplication().getPickUpHour(), getApplication().getPickUpMinute(), newDeltaTime
                - prevDeltaTime);

        mIsTakeAway = isTakeaway;
        mIsDelivery = isDelivery;

        // The takeaway call runs last, so its branch sets the final images, the label and the
        // pressed flags.
        setYesNoDeliveryButton(isDelivery);
        setYesNoTakeawayButton(isTakeaway);

        // The mode is stored in the application so that onCreateView restores it next time.
        getApplication().setWantDelivery(mIsDelivery);
        getApplication().setWantTakeaway(mIsTakeAway);
    }

    private void setYesNoDeliveryButton(boolean isDeliveryActive) {
        // Each branch highlights one icon and sets the two pressed flags opposite, so exactly one
        // mode is pressed after the call.
        if (isDeliveryActive) {
            mDeliveryButtonIv.setImageResource(R.drawable.ic_delivery_green);
            mTakeawayButtonIv.setImageResource(R.drawable.ic_takeaway_grey);

            mDeliveryIsPressed = true;
            mTakeawayIsPressed = false;
        } else {
            mDeliveryButtonIv.setImageResource(R.drawable.ic_delivery_grey);
            mTakeawayButtonIv.setImageResource(R.drawable.ic_takeaway_green);

            mTakeawayIsPressed = true;
            mDeliveryIsPressed = false;
        }
    }

    private void setYesNoTakeawayButton(boolean isTakeAwayActive) {
        // Mirrors setYesNoDeliveryButton with the argument inverted, and also sets the choose
        // label text.
        if (isTakeAwayActive) {
            mDeliveryButtonIv.setImageResource(R.drawable.ic_delivery_grey);
            mTakeawayButtonIv.setImageResource(R.drawable.ic_takeaway_green);
            mChooseDeliveryTakeawayText.setText(R.string.delivery_takeaway_choose_time_takeaway);
            mTakeawayIsPressed = true;
            mDeliveryIsPressed = false;
        } else {
            mDeliveryButtonIv.setImageResource(R.drawable.ic_delivery_green);
            mTakeawayButtonIv.setImageResource(R.drawable.ic_takeaway_grey);
            mChooseDeliveryTakeawayText.setText(R.string.delivery_takeaway_choose_time_delivery);
            mDeliveryIsPressed = true;
            mTakeawayIsPressed = false;
        }
    }

    private void setTypefaceAllView() {
        mDeliveryText.setTypeface(IWaiterFonts.get(mContext).getDaxCompactMedium());
        mCollectionText.setTypeface(IWaiterFonts.get(mContext).getDaxCompactMedium());
        mChooseDeliveryTakeawayText.setTypeface(IWaiterFonts.get(mContext).getDaxCompactMedium());
        mTimeTv.setTypeface(IWaiterFonts.get(mContext).getDaxCompactMedium());
        mAsapButton.setTypeface(IWaiterFonts.get(mContext).getDaxCompactMedium());
        mChooseTimeButton.setTypeface(IWaiterFonts.get(mContext).getDaxCompactMedium());
        mLabelTime.setTypeface(IWaiterFonts.get(mContext).getDaxCompactMedium());
        mContinue.setTypeface(IWaiterFonts.get(mContext).getDaxCompactMedium());

    }

    private void initializeChooseTimeLinearLayout() {
        chooseTimeLinearLayout = (LinearLayout) mInflaterView.findViewById(R.id.delivery_takeaway_fragment_choose_time_linear_layout);
        // Tapping anywhere on the row opens the picker, as well as the button itself.
        chooseTimeLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTime();
            }
        });
    }

    /**
     * This only marks the buttons and the label; the choose-time flag in the application is not
     * set here.
     */
    private void chooseTime() {
        mChooseTimeButton.setPressed(true);
        mLabelTime.setText(R.string.delivery_takeaway_fragment_label_time);
        mAsapButton.setPressed(false);
        getMainActivity().showFragment(FragmentOptions.ID_PICK_UP_TIME_FRAGMENT);
    }

    @Override
    public void onBackButtonPressed() {
        showPrevious();
    }

    /**
     * This casts the context, which was set in onCreateView, so it must only run after the
     * view has been created.
     */
    private void showPrevious() {
        ((MainActivity) mContext).showIWaiterBar();
        IWaiterApplication.getInstance().setNeedShowOverviewScreen(true);
        // Only the delivery flag is cleared, and the takeaway flag keeps its value.
        getApplication().setWantDelivery(false);
        ((MainActivity) mContext).showFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
    }

}
