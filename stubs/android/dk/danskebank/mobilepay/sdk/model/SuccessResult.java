// Stand-in for the MobilePay SDK's result of a completed payment.
package dk.danskebank.mobilepay.sdk.model;

public class SuccessResult {

    private final String mSignature;
    private final String mOrderId;
    private final String mTransactionId;

    public SuccessResult(String signature, String orderId, String transactionId) {
        mSignature = signature;
        mOrderId = orderId;
        mTransactionId = transactionId;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getTransactionId() {
        return mTransactionId;
    }
}
