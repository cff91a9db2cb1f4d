package com.jalnetro.jalnetro.beans;

/**
 * The user's saved credit card as the server describes it: only its masked number and expiry date.
 */
public class CreditCardBean {

    private String mMaskedCard;
    /**
     * Only stored; nothing in this class reads it back.
     */
    private String mExpDate;

    public String getMaskedCard() {
        return mMaskedCard;
    }

    public void setMaskedCard(String maskedCard) {
        mMaskedCard = maskedCard;
    }

    public void setExpDate(String expDate) {
        mExpDate = expDate;
    }
}
