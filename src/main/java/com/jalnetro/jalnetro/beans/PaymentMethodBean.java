/*
 * Pairs a payment method's display name with an integer type code, set in the constructor and
 * changeable through setters, and is serializable because both fields are a String and an int. The
 * three constants are the type codes for card, cash and mobile payment; neither the constructor
 * nor the setter checks that a given type is one of them.
 */
package com.jalnetro.jalnetro.beans;

import java.io.Serializable;

public class PaymentMethodBean implements Serializable {

    public static final int CARD_PAYMENT_METHOD_TYPE = 0;
    public static final int CASH_PAYMENT_METHOD_TYPE = 1;
    public static final int MOBILEPAY_PAYMENT_METHOD_TYPE = 2;

    private String mPaymentMethodName;
    private int mPaymentMethodType;

    public PaymentMethodBean(String paymentmethodName, int paymentMethodType){
        this.mPaymentMethodName = paymentmethodName;
        this.mPaymentMethodType = paymentMethodType;
    }

    public String getPaymentMethodName() {
        return mPaymentMethodName;
    }

    public void setPaymentMethodName(String paymentMethodName) {
        this.mPaymentMethodName = paymentMethodName;
    }

    public int getPaymentMethodType() {
        return mPaymentMethodType;
    }

    public void setPaymentMethodType(int paymentMethodType) {
        this.mPaymentMethodType = paymentMethodType;
    }
}
