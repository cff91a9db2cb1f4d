/*
 * Holds one order's data in mutable fields that are set and read through plain accessors, with no
 * checks on the values stored. Its equals and hashCode both cover all sixteen fields, including
 * the nested category list, so two beans match only when every field matches. toString prints
 * every field. Since every field is mutable and hashed, a bean changed after being put in a
 * hash-based collection is no longer found under its old hash.
 */
package com.jalnetro.jalnetro.beans;

import java.util.ArrayList;

public class OrderBean {

    private long mOrderId;
    private String mCreationDate;
    private int mTableNumber;
    private boolean mCustomizeOrder;
    private boolean mIsDelivery;
    private boolean mIsTakeAway;
    private boolean mIsCancel;
    private int mRestaurantId;
    private int mVisitorId;
    private String mCustomizeMassage;
    private double mOrderTotal;
    private double mDeliveryAmount;
    /**
     * Starts as an empty list, so getCategories returns a non-null list until setCategories is
     * given null.
     */
    private ArrayList<MenuCategoryBean> mCategories = new ArrayList<>();
    private String pickupTime;
    private int mPaymentType;
    private double refund;

    public long getOrderId() {
        return mOrderId;
    }

    public void setOrderId(long mOrderId) {
        this.mOrderId = mOrderId;
    }

    public String getCreationDate() {
        return mCreationDate;
    }

    public void setCreationDate(String mCreationDate) {
        this.mCreationDate = mCreationDate;
    }

    public int getTableNumber() {
        return mTableNumber;
    }

    public void setTableNumber(int mTableNumber) {
        this.mTableNumber = mTableNumber;
    }

    public boolean isCustomizeOrder() {
        return mCustomizeOrder;
    }

    public void setCustomizeOrder(boolean mCustomizeOrder) {
        this.mCustomizeOrder = mCustomizeOrder;
    }

    public int getRestaurantId() {
        return mRestaurantId;
    }

    public void setRestaurantId(int mRestaurantId) {
        this.mRestaurantId = mRestaurantId;
    }

    public int getVisitorId() {
        return mVisitorId;
    }

    public void setVisitorId(int mVisitorId) {
        this.mVisitorId = mVisitorId;
    }

    /**
     * Returns the stored list itself, so adding or removing categories through it changes this
     * bean's equality and hash code.
     */
    public ArrayList<MenuCategoryBean> getCategories() {
        return mCategories;
    }

    /**
     * Stores the given reference as is; null is accepted and handled by equals, hashCode and
     * toString.
     */
    public void setCategories(ArrayList<MenuCategoryBean> mCategories) {
        this.mCategories = mCategories;
    }

    public void setDeliveryAmount(double deliveryAmount) {
        this.mDeliveryAmount = deliveryAmount;
    }

    public double getDeliveryAmount() {
        return mDeliveryAmount;
    }

    public double getOrderTotal() {
        return mOrderTotal;
    }

    public void setOrderTotal(double mOrderTotal) {
        this.mOrderTotal = mOrderTotal;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public int getPaymentType() {
        return mPaymentType;
    }

    public void setPaymentType(int paymentType) {
        this.mPaymentType = paymentType;
    }

    public boolean isDelivery() {
        return mIsDelivery;
    }

    public void setIsDelivery(boolean isDelivery) {
        this.mIsDelivery = isDelivery;
    }

    public boolean isTakeAway() {
        return mIsTakeAway;
    }

    public void setIsTakeAway(boolean isTakeAway) {
        this.mIsTakeAway = isTakeAway;
    }

    public boolean isCancel() {
        return mIsCancel;
    }

    public String getCustomizeMassage() {
        return mCustomizeMassage;
    }

    public void setCustomizeMassage(String customizeMassage) {
        this.mCustomizeMassage = customizeMassage;
    }

    public void setCancel(boolean cancel) {
        mIsCancel = cancel;
    }

    public double getRefund() {
        return refund;
    }

    public void setRefund(double refund) {
        this.refund = refund;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain OrderBean, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        OrderBean orderBean = (OrderBean) o;

        if (mOrderId != orderBean.mOrderId) return false;
        if (mTableNumber != orderBean.mTableNumber) return false;
        if (mCustomizeOrder != orderBean.mCustomizeOrder) return false;
        if (mIsDelivery != orderBean.mIsDelivery) return false;
        if (mIsTakeAway != orderBean.mIsTakeAway) return false;
        if (mIsCancel != orderBean.mIsCancel) return false;
        if (mRestaurantId != orderBean.mRestaurantId) return false;
        if (mVisitorId != orderBean.mVisitorId) return false;
        // Double.compare is used instead of == so that two NaN totals count as equal and 0.0 and
        // -0.0 do not, matching the bit-based hashing in hashCode.
        if (Double.compare(orderBean.mOrderTotal, mOrderTotal) != 0) return false;
        if (Double.compare(orderBean.mDeliveryAmount, mDeliveryAmount) != 0) return false;
        if (mPaymentType != orderBean.mPaymentType) return false;
        if (Double.compare(orderBean.refund, refund) != 0) return false;
        // Null-safe check: two null dates are equal, while a null date and a non-null date are
        // not.
        if (mCreationDate != null ? !mCreationDate.equals(orderBean.mCreationDate) : orderBean.mCreationDate != null)
            return false;
        if (mCustomizeMassage != null ? !mCustomizeMassage.equals(orderBean.mCustomizeMassage) : orderBean.mCustomizeMassage != null)
            return false;
        // List equality compares categories element by element and in order, so it relies on
        // MenuCategoryBean's own equals.
        if (mCategories != null ? !mCategories.equals(orderBean.mCategories) : orderBean.mCategories != null)
            return false;
        return pickupTime != null ? pickupTime.equals(orderBean.pickupTime) : orderBean.pickupTime == null;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves; for example the id
        // 4294967297 (high half 1, low half 1) hashes to 1 ^ 1 = 0.
        result = (int) (mOrderId ^ (mOrderId >>> 32));
        // Each further field is mixed in as 31 * result + field hash, so field order changes the
        // outcome; null objects add 0 and booleans add 1 or 0.
        result = 31 * result + (mCreationDate != null ? mCreationDate.hashCode() : 0);
        result = 31 * result + mTableNumber;
        result = 31 * result + (mCustomizeOrder ? 1 : 0);
        result = 31 * result + (mIsDelivery ? 1 : 0);
        result = 31 * result + (mIsTakeAway ? 1 : 0);
        result = 31 * result + (mIsCancel ? 1 : 0);
        result = 31 * result + mRestaurantId;
        result = 31 * result + mVisitorId;
        result = 31 * result + (mCustomizeMassage != null ? mCustomizeMassage.hashCode() : 0);
        // doubleToLongBits takes the raw bits of the double, which are then folded like the id, so
        // amounts equal under Double.compare get the same hash.
        temp = Double.doubleToLongBits(mOrderTotal);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mDeliveryAmount);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (mCategories != null ? mCategories.hashCode() : 0);
        result = 31 * result + (pickupTime != null ? pickupTime.hashCode() : 0);
        result = 31 * result + mPaymentType;
        temp = Double.doubleToLongBits(refund);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // The category list is printed through its own toString, so the output grows with the
        // number of categories and their contents.
        return "OrderBean{" +
                "mOrderId=" + mOrderId +
                ", mCreationDate='" + mCreationDate + '\'' +
                ", mTableNumber=" + mTableNumber +
                ", mCustomizeOrder=" + mCustomizeOrder +
                ", mIsDelivery=" + mIsDelivery +
                ", mIsTakeAway=" + mIsTakeAway +
                ", mIsCancel=" + mIsCancel +
                ", mRestaurantId=" + mRestaurantId +
                ", mVisitorId=" + mVisitorId +
                ", mCustomizeMassage='" + mCustomizeMassage + '\'' +
                ", mOrderTotal=" + mOrderTotal +
                ", mDeliveryAmount=" + mDeliveryAmount +
                ", mCategories=" + mCategories +
                ", pickupTime='" + pickupTime + '\'' +
                ", mPaymentType=" + mPaymentType +
                ", refund=" + refund +
                '}';
    }
}
