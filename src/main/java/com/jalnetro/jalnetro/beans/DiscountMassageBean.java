package com.jalnetro.jalnetro.beans;

import java.io.Serializable;

/**
 * One discount message of a restaurant, shown as the banner over the menu.
 */
public class DiscountMassageBean implements Serializable {

    /**
     * Null until set.
     */
    private String mDiscountMassage;

    public String getDiscountMassage() {
        return mDiscountMassage;
    }

    public void setDiscountMassage(String discountMassage) {
        mDiscountMassage = discountMassage;
    }
}
