// Stand-in for the MobilePay SDK's payment: the fields handed to the MobilePay app.
package dk.danskebank.mobilepay.sdk.model;

import java.math.BigDecimal;

public class Payment {

    private BigDecimal mProductPrice;
    private String mProductName;
    private String mReceiptMessage;
    private String mOrderId;

    public BigDecimal getProductPrice() {
        return mProductPrice;
    }

    public void setProductPrice(BigDecimal productPrice) {
        mProductPrice = productPrice;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public String getReceiptMessage() {
        return mReceiptMessage;
    }

    public void setReceiptMessage(String receiptMessage) {
        mReceiptMessage = receiptMessage;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public void setOrderId(String orderId) {
        mOrderId = orderId;
    }
}
