package com.jalnetro.jalnetro.beans;

import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.Util;

import java.io.Serializable;

/**
 * The delivery price for one zip code of a restaurant. Its text is the row the postcode spinner
 * shows.
 */
public class DeliveryPriceBean implements Comparable<DeliveryPriceBean>, Serializable {

    private long mDeliveryPriceId;
    private long mRestaurantId;
    private float mPrice;
    private String mZipCode;
    private boolean mIsActive;
    private int mOrderBy;
    /**
     * Whether the spinner row shows the price after the zip code; set only on copies.
     */
    private boolean mIsPrintPrice;

    public DeliveryPriceBean() {
    }

    /**
     * Copies every field, the print flag too, so a copy can be changed without touching the
     * original.
     */
    public DeliveryPriceBean(DeliveryPriceBean other) {
        mDeliveryPriceId = other.mDeliveryPriceId;
        mRestaurantId = other.mRestaurantId;
        mPrice = other.mPrice;
        mZipCode = other.mZipCode;
        mIsActive = other.mIsActive;
        mOrderBy = other.mOrderBy;
        mIsPrintPrice = other.mIsPrintPrice;
    }

    public void setDeliveryPriceId(long deliveryPriceId) {
        mDeliveryPriceId = deliveryPriceId;
    }

    /**
     * 0 for a zip code the restaurant does not deliver to.
     */
    public long getRestaurantId() {
        return mRestaurantId;
    }

    public void setRestaurantId(long restaurantId) {
        mRestaurantId = restaurantId;
    }

    public float getPrice() {
        return mPrice;
    }

    public void setPrice(float price) {
        mPrice = price;
    }

    public String getZipCode() {
        return mZipCode;
    }

    public void setZipCode(String zipCode) {
        mZipCode = zipCode;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void setIsActive(boolean isActive) {
        mIsActive = isActive;
    }

    public void setOrderBy(int orderBy) {
        mOrderBy = orderBy;
    }

    public void setIsPrintPrice(boolean isPrintPrice) {
        mIsPrintPrice = isPrintPrice;
    }

    @Override
    public int compareTo(DeliveryPriceBean another) {
        // Ascending by orderBy. Comparing rather than subtracting means large values cannot
        // overflow.
        return mOrderBy < another.mOrderBy ? -1 : (mOrderBy == another.mOrderBy ? 0 : 1);
    }

    /**
     * The zip code, followed by the price in the restaurant's currency when the price is printed,
     * e.g. "2100 - DKK 25.00".
     */
    @Override
    public String toString() {
        // Without the flag only the zip code is shown, which may be null.
        if (!mIsPrintPrice) {
            return mZipCode;
        }
        String currency = "";
        IWaiterApplication app = IWaiterApplication.getInstance();
        // If any part is missing, the currency is left out instead of throwing, e.g. "2100 -
        // 25.00".
        if (app != null && app.getRestaurantBean() != null && app.getRestaurantBean().getCurrency() != null) {
            currency = app.getRestaurantBean().getCurrency() + " ";
        }
        return mZipCode + " - " + currency + Util.priceToString(mPrice);
    }
}
