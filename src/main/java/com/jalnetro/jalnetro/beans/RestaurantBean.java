/*
 * Holds one restaurant's details as a serializable bean and checks order times against its weekly
 * opening hours and delivery window. Times are int millis from today's midnight. A closing at or
 * before its opening is read as running past midnight. getDateByTimeAndType and getOpenTypeIntDay
 * turn a Monday-first day index and a today, yesterday or tomorrow shift into such a value.
 * isPickTimeValid, isDeliveryTimeValid and getMinimumTime first recompute mNeedCheckPrevDay, which
 * marks that now still lies in the previous day's after-midnight hours, then measure against those
 * hours or today's; the validators return a localized error text or null. Static helpers set each
 * restaurant's distance to the user and sort a list by it.
 */
package com.jalnetro.jalnetro.beans;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.format.Time;

import com.google.gson.annotations.SerializedName;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.Util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

@SuppressWarnings("UnusedDeclaration")
public class RestaurantBean implements Serializable {
    private long mId;
    private int mUmbrellaColor = 0;
    private String mName;
    private String mAddress;
    private String mPhone;
    private String mLogoPath;
    private double mLatitude;
    private double mLongitude;
    /**
     * Marked transient, so Java serialization skips it and a deserialized bean holds null here.
     */
    private transient Bitmap mImage;
    /**
     * Kilometres rounded to two places once setDistanceToRestaurantList runs; -1 until then, which
     * makes such beans sort first in RestaurantComparator.
     */
    private double mDistanceToUser = -1;
    private double mDeliveryFee;
    /**
     * Defaults to positive infinity, which survives the float cast in getFreeDeliveryAmount, so
     * with no value set every finite order amount stays below it.
     */
    private double mFreeDeliveryAmount = Double.POSITIVE_INFINITY;
    private double mDeliveryMinAmount;
    private boolean mCanDelivery;
    private boolean mCanTakeaway;
    private int mDeliveryTime;
    private int mTakeAwayTime;
    /**
     * Delivery window bounds in millis from midnight. A start greater than the end means the
     * window crosses midnight. Equal values, as with both defaults of 0, make the validators skip
     * every delivery-window check.
     */
    private int mDeliveryTimeFrom = 0;
    private int mDeliveryTimeTo = 0;
    private String mCurrency;

    /**
     * Shift values for getDateByTimeAndType and getOpenTypeIntDay: the day itself, the day before,
     * the day after.
     */
    public static final int TODAY_TYPE = 0;
    private static final int YESTERDAY_TYPE = -1;
    private static final int TOMORROW_TYPE = 1;

    private Calendar mCalendar;
    /**
     * Indexed by indexCurrentDay's Monday-first 0 to 6 scheme, so it must hold seven entries in
     * that order; the entries' own dayOfWeek values play no part in the lookup. A null array or
     * fewer entries makes the time methods throw.
     */
    private OpenTime[] openTime;
    private ArrayList<PaymentMethodBean> mPaymentMethodsList;
    private ArrayList<DiscountMassageBean> mDiscountMassages = new ArrayList<DiscountMassageBean>();
    private ArrayList<DeliveryPriceBean> mDeliveryPrices = new ArrayList<DeliveryPriceBean>();
    /**
     * Set as a side effect by isPickTimeValid, isDeliveryTimeValid and getMinimumTime, and read
     * back through isNeedCheckPrevDay, so its value reflects whichever of these ran last.
     */
    boolean mNeedCheckPrevDay = false;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public int getUmbrellaColor() {
        return mUmbrellaColor;
    }

    public void setUmbrellaColor(int umbrellaColor) {
        mUmbrellaColor = umbrellaColor;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public String getLogoPath() {
        return mLogoPath;
    }

    public void setLogoPath(String mLogoPath) {
        this.mLogoPath = mLogoPath;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double mLatitude) {
        this.mLatitude = mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double mLongitude) {
        this.mLongitude = mLongitude;
    }

    public Bitmap getImage() {
        return mImage;
    }

    public void setImage(Bitmap image) {
        this.mImage = image;
    }

    public double getDistanceToUser() {
        return mDistanceToUser;
    }

    public void setDistanceToUser(double mDistanceToUser) {
        this.mDistanceToUser = mDistanceToUser;
    }

    public float getDeliveryFee() {
        return (float) mDeliveryFee;
    }

    public void setDeliveryFee(float deliveryFee) {
        this.mDeliveryFee = deliveryFee;
    }

    public float getFreeDeliveryAmount() {
        return (float) mFreeDeliveryAmount;
    }

    public void setFreeDeliveryAmount(double freeDeliveryAmount) {
        this.mFreeDeliveryAmount = freeDeliveryAmount;
    }

    public float getDeliveryMinAmount() {
        return (float) mDeliveryMinAmount;
    }

    public void setDeliveryMinAmount(double deliveryMinAmount) {
        this.mDeliveryMinAmount = deliveryMinAmount;
    }

    public boolean isCanDelivery() {
        return mCanDelivery;
    }

    public void setCanDelivery(boolean canDelivery) {
        this.mCanDelivery = canDelivery;
    }

    public boolean isCanTakeaway() {
        return mCanTakeaway;
    }

    public void setCanTakeaway(boolean canTakeaway) {
        this.mCanTakeaway = canTakeaway;
    }

    public int getDeliveryTime() {
        return mDeliveryTime;
    }

    public void setDeliveryTime(int deliveryTime) {
        this.mDeliveryTime = deliveryTime;
    }

    public int getTakeAwayTime() {
        return mTakeAwayTime;
    }

    public void setTakeAwayTime(int takeAwayTime) {
        this.mTakeAwayTime = takeAwayTime;
    }

    /**
     * Only isDelivery picks the result: delivery minutes when true, takeaway minutes otherwise.
     */
    public int getPickupTimeDelta(boolean isTakeaway, boolean isDelivery) {
        return isDelivery ? mDeliveryTime : mTakeAwayTime;
    }

    public OpenTime[] getOpenTime() {
        return openTime;
    }

    public void setOpenTime(OpenTime[] openTime) {
        this.openTime = openTime;
    }

    /**
     * Maps Calendar's DAY_OF_WEEK, Sunday 1 to Saturday 7, to a Monday-first index: Monday 2 gives
     * 0, Saturday 7 gives 5, and Sunday 1 gives -1, which wraps to 6. Also replaces mCalendar.
     */
    public int indexCurrentDay() {
        int lastIndex;
        mCalendar = Calendar.getInstance();
        lastIndex = mCalendar.get(Calendar.DAY_OF_WEEK) - 2;
        if (lastIndex < 0) {
            lastIndex = lastIndex + 7;
        }
        return lastIndex;
    }

    /**
     * Index of the day before today in the same scheme, wrapping Monday 0 back to Sunday 6.
     */
    public int indexPrevDay() {
        int lastIndex = indexCurrentDay() - 1;
        if (lastIndex < 0)
            lastIndex = 6;
        return lastIndex;
    }

    /**
     * Previous day's closing relative to that day's midnight. It exceeds Util.DATE_LENGTH only
     * when that day's stored closing is at or before its opening. The validators use this to
     * detect that the current time still falls inside those hours.
     */
    public int yesterdayOpenHourToMillis() {
        return getDateByTimeAndType(TODAY_TYPE, false, indexPrevDay());
    }

    /**
     * Returns a localized error text for an invalid pickup time, or null when it passes; the first
     * failing check supplies the message. pickupTimeMillis is a clock time in millis from
     * midnight, and minTimeShift loosens only the minimum-time check. currentTimeMillis keeps only
     * the hour while currentTimeMillsNow adds the minutes, so 14:35 gives 50400000 and 52500000.
     */
    public String isPickTimeValid(int pickupTimeMillis, boolean mIsDelivery, boolean mIsTakeAway, Context context, int minTimeShift) {
        mCalendar = Calendar.getInstance();
        int currentTimeMillis = mCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
        int currentTimeMillsNow = currentTimeMillis + mCalendar.get(Calendar.MINUTE) * 60 * 1000;
        // If the previous day closes after midnight and the current hour is still before that
        // closing time, the checks below measure against the previous day's hours. The flag is
        // worked out again on each check; callers read it through isNeedCheckPrevDay.
        mNeedCheckPrevDay = false;
        // E.g. a previous day of 18:00 to 02:00 gives 93600000; at 01:15 the current 4500000 is
        // below 93600000 minus a day, 7200000, so the flag is set.
        if (yesterdayOpenHourToMillis() > Util.DATE_LENGTH) {
            if (currentTimeMillsNow < yesterdayOpenHourToMillis() - Util.DATE_LENGTH) {
                mNeedCheckPrevDay = true;
            }
        }
        // A window whose start is after its end crosses midnight, so its end moves a day later:
        // 20:00 to 01:00 gives an end of Util.DATE_LENGTH plus 3600000.
        int deliveryToTime = getDeliveryTimeFrom() > getDeliveryTimeTo() ? Util.DATE_LENGTH + getDeliveryTimeTo() : getDeliveryTimeTo();

        int todayOpenHourFromMillis;
        int todayOpenHourToMillis;
        // Inside the previous day's after-midnight hours, the open period runs from the start of
        // the current hour to that day's closing clock time. A pickup given as a day-plus value is
        // brought back to the same clock time.
        if (mNeedCheckPrevDay && !getOpenTime()[indexPrevDay()].isClosed()) {
            todayOpenHourFromMillis = currentTimeMillis;
            if (pickupTimeMillis >= Util.DATE_LENGTH)
                pickupTimeMillis -= Util.DATE_LENGTH;
            todayOpenHourToMillis = getDateByTimeAndType(TODAY_TYPE, false, indexPrevDay()) - Util.DATE_LENGTH;
        } else {
            todayOpenHourFromMillis = getDateByTimeAndType(TODAY_TYPE, true, indexCurrentDay());
            todayOpenHourToMillis = getDateByTimeAndType(TODAY_TYPE, false, indexCurrentDay());
        }
        // Outside that mode a pickup earlier than the current hour counts as tomorrow. At 22:40 a
        // pickup of 01:00 becomes a day plus 3600000, which the later checks compare against
        // closings past midnight.
        if (!mNeedCheckPrevDay && currentTimeMillis > pickupTimeMillis)
            pickupTimeMillis += Util.DATE_LENGTH;

        // Runs only when a delivery window is set. In previous-day mode the current hour stands in
        // for the window start and the window end is shifted back a day.
        if (mIsDelivery && getDeliveryTimeFrom() != getDeliveryTimeTo()) {
            if (!mNeedCheckPrevDay && pickupTimeMillis < getDeliveryTimeFrom()) {
                return context.getString(R.string.new_order_dialog_pickuptime_delivery_from_msg, Util.millisTimeToStr(getDeliveryTimeFrom()));
            } else if (mNeedCheckPrevDay && pickupTimeMillis < currentTimeMillis) {
                return context.getString(R.string.new_order_dialog_pickuptime_delivery_from_msg, Util.millisTimeToStr(getDeliveryTimeFrom()));
            } else if (!mNeedCheckPrevDay && pickupTimeMillis > deliveryToTime) {
                return getErrorMsgIfCollectionUnavailable(context);
            } else if (mNeedCheckPrevDay && pickupTimeMillis > deliveryToTime - Util.DATE_LENGTH) {
                return context.getString(R.string.new_order_dialog_pickuptime_delivery_to_msg);
            }
        }

        // getMinimumTime recomputes mNeedCheckPrevDay from its own reading of the clock before
        // returning.
        int minimumTime = getMinimumTime(mIsDelivery, mIsTakeAway);
        // Previous day's closing relative to today's midnight. A same-day closing comes out
        // negative, e.g. 22:00 gives -7200000. A closing past midnight keeps its clock time, and a
        // closed day lands two days back.
        int yesterdayClosingMillis = getDateByTimeAndType(YESTERDAY_TYPE, false, indexCurrentDay());
        // minTimeShift lets a pickup slightly before the minimum pass: with a minimum of 12:30 and
        // a 5-minute shift, 12:25 passes and 12:20 fails.
        if (minimumTime - minTimeShift > pickupTimeMillis) {
            return context.getString(R.string.new_order_dialog_pickuptime_min_time_err);
        } else if (todayOpenHourFromMillis != todayOpenHourToMillis) {
            // Rejects an order placed before closing when the takeaway minutes would run past it,
            // e.g. closing 22:00, now 21:50 and 20 minutes. The takeaway minutes are used here for
            // delivery orders too.
            if (getTakeAwayTime() * 60 * 1000 + currentTimeMillsNow > todayOpenHourToMillis && currentTimeMillsNow < todayOpenHourToMillis) {
                return context.getString(R.string.new_order_dialog_dont_have_time);
            } else if (getOpenTime()[indexCurrentDay()].isClosed() && pickupTimeMillis > yesterdayClosingMillis) {
                int currentDay = indexCurrentDay();
                int tomorrowDay = currentDay + 1;
                if (tomorrowDay > 6)
                    tomorrowDay = 0;
                String dayName = null;
                if (getOpenTime()[tomorrowDay].isClosed) {
                    // look for the next open day, wrapping around to the start of the week
                    for (int i = 1; i < 6; i++) {
                        if (currentDay + i > 6) {
                            currentDay = 0;
                            i = 0;
                        }
                        if (!getOpenTime()[currentDay + i].isClosed()) {
                            dayName = Util.daysOfWeek().get(currentDay + i);
                            break;
                        }
                    }
                }
                if (dayName != null)
                    return context.getString(R.string.rest_bean_closed_today) + " " + dayName;

                return context.getString(R.string.restaurant_are_closed);
            } else if (pickupTimeMillis > yesterdayOpenHourToMillis() && pickupTimeMillis < todayOpenHourFromMillis || pickupTimeMillis > todayOpenHourToMillis) {
                if (mNeedCheckPrevDay && !getOpenTime()[indexPrevDay()].isClosed() && pickupTimeMillis < yesterdayOpenHourToMillis())
                    todayOpenHourFromMillis = getDateByTimeAndType(TODAY_TYPE, true, indexPrevDay());

                return context.getString(R.string.new_order_dialog_pickuptime_msg, Util.millisTimeToStr(todayOpenHourFromMillis), Util.millisTimeToStr(todayOpenHourToMillis));
            } else if (pickupTimeMillis - getTakeAwayTime() * 60 * 1000 < todayOpenHourFromMillis) {
                return context.getString(R.string.new_order_dialog_pickuptime_min_time_err);
            } else if (mIsDelivery && pickupTimeMillis - getDeliveryTime() * 60 * 1000 < todayOpenHourFromMillis) {
                return context.getString(R.string.new_order_dialog_pickuptime_min_time_err);
            }
        }
        return null;
    }

    /**
     * Checks a delivery time against the delivery window, returning a localized error text or
     * null. Unlike isPickTimeValid, the previous-day test uses only the current hour and there is
     * no minimum-time check. It sets mNeedCheckPrevDay on each call.
     */
    public String isDeliveryTimeValid(int deliveryTimeMills, Context context) {
        mCalendar = Calendar.getInstance();
        int currentTimeMills = mCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;

        mNeedCheckPrevDay = false;
        if (yesterdayOpenHourToMillis() > Util.DATE_LENGTH) {
            if (currentTimeMills < yesterdayOpenHourToMillis() - Util.DATE_LENGTH) {
                mNeedCheckPrevDay = true;
            }
        }

        int deliveryToTime = getDeliveryTimeFrom() > getDeliveryTimeTo() ? Util.DATE_LENGTH + getDeliveryTimeTo() : getDeliveryTimeTo();
        if (mNeedCheckPrevDay && !getOpenTime()[indexPrevDay()].isClosed()) {
            // times past midnight belong to the previous day's opening hours
            if (deliveryTimeMills >= Util.DATE_LENGTH)
                deliveryTimeMills -= Util.DATE_LENGTH;
        }

        // A time earlier than the current hour is read as tomorrow, as in isPickTimeValid.
        if (!mNeedCheckPrevDay && currentTimeMills > deliveryTimeMills)
            deliveryTimeMills += Util.DATE_LENGTH;

        int yesterdayClosingMillis = getDateByTimeAndType(YESTERDAY_TYPE, false, indexCurrentDay());
        int todayOpenHourFromMillis;
        int todayOpenHourToMillis;
        if (mNeedCheckPrevDay && !getOpenTime()[indexPrevDay()].isClosed()) {
            todayOpenHourFromMillis = currentTimeMills;
            todayOpenHourToMillis = getDateByTimeAndType(TODAY_TYPE, false, indexPrevDay()) - Util.DATE_LENGTH;
        } else {
            todayOpenHourFromMillis = getDateByTimeAndType(TODAY_TYPE, true, indexCurrentDay());
            todayOpenHourToMillis = getDateByTimeAndType(TODAY_TYPE, false, indexCurrentDay());
        }

        // Marks the restaurant as shut at the delivery time: either today is closed and the time
        // is after the previous day's closing, or the time lies outside the open period worked out
        // above.
        boolean isRestClosedTillNow = false;
        if (!mNeedCheckPrevDay && getOpenTime()[indexCurrentDay()].isClosed() && deliveryTimeMills > yesterdayClosingMillis) {
            isRestClosedTillNow = true;
        }
        if (deliveryTimeMills > yesterdayOpenHourToMillis() && deliveryTimeMills < todayOpenHourFromMillis || deliveryTimeMills > todayOpenHourToMillis) {
            isRestClosedTillNow = true;
        }
        // Arrival is the delivery time plus the delivery minutes. The shut-restaurant message is
        // checked first. So the other two texts come only when the restaurant is open but the
        // arrival passes the window end, e.g. window ending 22:00, delivery at 21:30 and 45
        // minutes gives 22:15.
        if (getDeliveryTimeFrom() != getDeliveryTimeTo()) {
            if (!mNeedCheckPrevDay && deliveryTimeMills + getDeliveryTime() * 60 * 1000 > deliveryToTime && isRestClosedTillNow) {
                return context.getString(R.string.new_order_dialog_delivery_rest_close);
            } else if (mNeedCheckPrevDay && deliveryTimeMills + getDeliveryTime() * 60 * 1000 > deliveryToTime - Util.DATE_LENGTH && isRestClosedTillNow) {
                return context.getString(R.string.new_order_dialog_delivery_rest_close);
            } else if (!mNeedCheckPrevDay && deliveryTimeMills + getDeliveryTime() * 60 * 1000 > deliveryToTime) {
                return getErrorMsgIfCollectionUnavailable(context);
            } else if (mNeedCheckPrevDay && deliveryTimeMills + getDeliveryTime() * 60 * 1000 > deliveryToTime - Util.DATE_LENGTH) {
                return context.getString(R.string.new_order_dialog_delivery_close);
            }
        }
        return null;
    }

    /**
     * Picks the delivery-closed text that matches whether takeaway is still possible; a null
     * context yields null.
     */
    private String getErrorMsgIfCollectionUnavailable(Context context) {
        String notOpenRestaurantMsg = null;
        if (context != null) {
            if (mCanTakeaway) {
                notOpenRestaurantMsg = context.getString(R.string.new_order_dialog_delivery_close);
            } else {
                notOpenRestaurantMsg = context.getString(R.string.new_order_dialog_delivery_close_and_takeaway_unavailable);
            }
        }
        return notOpenRestaurantMsg;
    }

    /**
     * Returns the opening time (isOpenHourFrom) or the closing time of the day at dayIndex, shifted by type,
     * as millis relative to today's midnight. For TODAY_TYPE, a closing time at or before the
     * opening time is moved to the next day, e.g. 18:00 to 02:00 gives a closing of 93600000. For
     * YESTERDAY_TYPE, a closed day is pushed back two days, so comparisons treat it as long
     * finished. For TOMORROW_TYPE, a closed day is pushed one extra day forward.
     */
    public int getDateByTimeAndType(int type, boolean isOpenHourFrom, int dayIndex) {

        // The day entry read is shifted by type first, so YESTERDAY_TYPE with today's index reads
        // the previous day's hours.
        int openTypeIntDay = getOpenTypeIntDay(type, dayIndex);
        OpenTime openTime = getOpenTime()[openTypeIntDay];
        int openTimeFromMillis = openTime.getOpenHourFrom();
        int openTimeToMillis = openTime.getOpenHourTo();

        int resultTime;
        if (isOpenHourFrom)
            resultTime = openTimeFromMillis;
        else
            resultTime = openTimeToMillis;

        // An open previous day whose closing is at or before its opening keeps its raw closing,
        // which already is a clock time on today; a same-day closing moves a full day back.
        if (type == YESTERDAY_TYPE) {
            if (openTime.isClosed())
                resultTime -= 2 * Util.DATE_LENGTH;
            else if (openTimeToMillis > openTimeFromMillis)
                resultTime -= Util.DATE_LENGTH;
        } else if (type == TOMORROW_TYPE) {
            resultTime += Util.DATE_LENGTH;
            if (openTime.isClosed())
                resultTime += Util.DATE_LENGTH;
        } else if (type == TODAY_TYPE) {
            // Equal opening and closing also count as crossing midnight, so 00:00 to 00:00 gives a
            // closing of one full day.
            if (!isOpenHourFrom && openTimeToMillis <= openTimeFromMillis)
                resultTime += Util.DATE_LENGTH;
        }

        return resultTime;
    }

    /**
     * Moves a Monday-first index one day back or forward with wrap-around: YESTERDAY_TYPE on 0
     * gives 6 and TOMORROW_TYPE on 6 gives 0. TODAY_TYPE returns it unchanged.
     */
    public int getOpenTypeIntDay(int type, int dayIndex) {

        if (type == YESTERDAY_TYPE) {
            if (dayIndex == 0)
                dayIndex = 6;
            else
                dayIndex--;
        } else if (type == TOMORROW_TYPE) {
            if (dayIndex == 6)
                dayIndex = 0;
            else
                dayIndex++;
        }

        return dayIndex;
    }

    /**
     * Earliest allowed time in millis since midnight. It is now plus the delivery or takeaway
     * minutes, e.g. 12:10 with 20 minutes gives 45000000. Before opening or before the delivery
     * window starts, the start of that period is used in place of now. This method can also set
     * mNeedCheckPrevDay.
     */
    public int getMinimumTime(boolean mIsDelivery, boolean mIsTakeAway) {
        Time now = new Time();
        now.setToNow();
        // Minute precision only; seconds are dropped.
        int executeTimeMillis = now.hour * 1000 * 60 * 60 + now.minute * 60 * 1000;

        int minTime = executeTimeMillis;
        mCalendar = Calendar.getInstance();

        // Above a day means the previous day closes after midnight, and subtracting a day gives
        // that closing as today's clock time.
        int yesterdayOpenHourTo = getDateByTimeAndType(TODAY_TYPE, false, indexPrevDay());

        mNeedCheckPrevDay = false;
        if (yesterdayOpenHourTo > Util.DATE_LENGTH) {
            if (minTime < yesterdayOpenHourTo - Util.DATE_LENGTH)
                mNeedCheckPrevDay = true;
        }

        int todayOpenHourFrom;

        // While still in the previous day's after-midnight hours, now counts as the opening time,
        // so no wait for today's opening is added.
        if (mNeedCheckPrevDay && !getOpenTime()[indexPrevDay()].isClosed() && minTime < yesterdayOpenHourTo) {
            todayOpenHourFrom = executeTimeMillis;
        } else {
            todayOpenHourFrom = getDateByTimeAndType(TODAY_TYPE, true, indexCurrentDay());
        }

        if (mIsDelivery)
            minTime += getDeliveryTime() * 60 * 1000;
        else
            minTime += getTakeAwayTime() * 60 * 1000;
        // Takeaway before today's opening counts from the opening: now 08:00, opening 10:00 and 15
        // minutes give 36900000, which is 10:15.
        if (!mNeedCheckPrevDay && !mIsDelivery && executeTimeMillis < todayOpenHourFrom)
            minTime = todayOpenHourFrom + getTakeAwayTime() * 60 * 1000;
        // Delivery before the window start counts from that start: now 09:00, window from 11:00
        // and 45 minutes give 42300000, which is 11:45.
        if (!mNeedCheckPrevDay && mIsDelivery && executeTimeMillis < getDeliveryTimeFrom())
            minTime = getDeliveryTimeFrom() + getDeliveryTime() * 60 * 1000;

        return minTime;
    }

    public void setPaymentMethodsList(ArrayList<PaymentMethodBean> paymentMethodsList) {
        mPaymentMethodsList = paymentMethodsList;
    }

    public ArrayList<PaymentMethodBean> getPaymentMethodsList() {
        return mPaymentMethodsList;
    }

    public int getDeliveryTimeFrom() {
        return mDeliveryTimeFrom;
    }

    public void setDeliveryTimeFrom(int deliveryTimeFrom) {
        this.mDeliveryTimeFrom = deliveryTimeFrom;
    }

    public int getDeliveryTimeTo() {
        return mDeliveryTimeTo;
    }

    public void setDeliveryTimeTo(int deliveryTimeTo) {
        this.mDeliveryTimeTo = deliveryTimeTo;
    }

    /**
     * Builds a new list of new DeliveryPriceBean objects made from the stored ones, keeping only
     * active ones when isShowOnlyActive. The print flag is set only on those new objects, and the
     * stored list is not changed.
     */
    public ArrayList<DeliveryPriceBean> getDeliveryPrices(boolean isShowOnlyActive, boolean isPrintPrice) {
        ArrayList<DeliveryPriceBean> deliveryPrices = new ArrayList<DeliveryPriceBean>();
        if (isShowOnlyActive) {
            for (DeliveryPriceBean bean : mDeliveryPrices) {
                DeliveryPriceBean tmp = new DeliveryPriceBean(bean);
                if (tmp.isActive()) {
                    tmp.setIsPrintPrice(isPrintPrice);
                    deliveryPrices.add(tmp);
                }
            }
        } else {
            for (DeliveryPriceBean bean : mDeliveryPrices) {
                DeliveryPriceBean tmp = new DeliveryPriceBean(bean);
                tmp.setIsPrintPrice(isPrintPrice);
                deliveryPrices.add(tmp);
            }
        }
        return deliveryPrices;
    }

    /**
     * Returns the stored list itself, so changes by the caller show in this bean.
     */
    public ArrayList<DeliveryPriceBean> getDeliveryPrices() {
        return mDeliveryPrices;
    }

    public boolean hasActiveDeliveryPrices() {
        for (DeliveryPriceBean bean : mDeliveryPrices) {
            if (bean.isActive()) {
                return true;
            }
        }
        return false;
    }

    public void setDeliveryPrices(ArrayList<DeliveryPriceBean> deliveryPrices) {
        mDeliveryPrices = deliveryPrices;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    /**
     * Reflects whichever of isPickTimeValid, isDeliveryTimeValid or getMinimumTime ran last; read
     * it right after the call it should describe.
     */
    public boolean isNeedCheckPrevDay() {
        return mNeedCheckPrevDay;
    }

    public ArrayList<DiscountMassageBean> getDiscountMassages() {
        return mDiscountMassages;
    }

    public void setDiscountMassages(ArrayList<DiscountMassageBean> dicountMassages) {
        mDiscountMassages = dicountMassages;
    }

    /**
     * Hours of one weekday, with the annotations naming the JSON fields. Times stay strings and
     * are turned into millis through Util.parseTime on each getter call. As an inner class, each
     * instance is tied to an enclosing RestaurantBean.
     */
    public class OpenTime implements Serializable {
        @SerializedName("dayOfWeek")
        private int dayOfWeek;
        @SerializedName("openHourFrom")
        private String openHourFrom;
        @SerializedName("openHourTo")
        private String openHourTo;
        @SerializedName("isClosed")
        private boolean isClosed;


        public int getDayOfWeek() {
            return dayOfWeek;
        }

        public int getOpenHourFrom() {
            return Util.parseTime(openHourFrom);
        }

        public int getOpenHourTo() {
            return Util.parseTime(openHourTo);
        }

        public String getOpenHourFromString() {
            return openHourFrom;
        }

        public String getOpenHourToString() {
            return openHourTo;
        }

        public boolean isClosed() {
            return isClosed;
        }
    }

    /**
     * Sets each restaurant's straight-line distance to userLocation. distanceTo gives metres,
     * which are divided by 1000 for kilometres and rounded to two places with HALF_DOWN, so 1234
     * metres gives 1.23.
     */
    public static void setDistanceToRestaurantList(ArrayList<RestaurantBean> restaurants, Location userLocation) {
        for (RestaurantBean bean : restaurants) {
            Location restaurantLocation = new Location("");
            restaurantLocation.setLongitude(bean.getLongitude());
            restaurantLocation.setLatitude(bean.getLatitude());

            float distance = restaurantLocation.distanceTo(userLocation);

            distance = distance / 1000;
            BigDecimal nf = BigDecimal.valueOf(distance);
            double thisDistance = nf.setScale(2, RoundingMode.HALF_DOWN).doubleValue();

            bean.setDistanceToUser(thisDistance);
        }
    }

    /**
     * Sorts the list in place, nearest first; beans still holding the default -1 come before all
     * others.
     */
    public static void sortRestaurantsByDistance(ArrayList<RestaurantBean> restaurants) {
        Collections.sort(restaurants, new RestaurantComparator());
    }

    public static class RestaurantComparator implements Comparator<RestaurantBean> {
        @Override
        public int compare(RestaurantBean restaurantBean, RestaurantBean restaurantBean2) {
            // Logs both names and distances on every comparison, which one sort performs many
            // times.
            IWLogs.d(RestaurantBean.class.toString(), "R1 = " + restaurantBean.getName() + " R2 = " + restaurantBean2.getName() + " Distance: " + restaurantBean.getDistanceToUser() + " " + restaurantBean2.getDistanceToUser());
            return Double.compare(restaurantBean.getDistanceToUser(), restaurantBean2.getDistanceToUser());
        }
    }
}
