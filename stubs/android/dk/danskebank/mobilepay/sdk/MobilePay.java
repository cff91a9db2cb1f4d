// Stand-in for the MobilePay SDK: a billing stand-in that takes no payment itself. The MobilePay
// app counts as installed only where its package (MOBILEPAY_PACKAGE) is in the package manager,
// and a payment is made only if that app returns RESULT_OK with its result extras.
package dk.danskebank.mobilepay.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import dk.danskebank.mobilepay.sdk.model.FailureResult;
import dk.danskebank.mobilepay.sdk.model.Payment;
import dk.danskebank.mobilepay.sdk.model.SuccessResult;

public class MobilePay {

    public static final String MOBILEPAY_PACKAGE = "dk.danskebank.mobilepay";
    public static final String ACTION_PAYMENT = MOBILEPAY_PACKAGE + ".action.PAYMENT";

    // Extras of the payment intent.
    public static final String EXTRA_MERCHANT_ID = "merchant_id";
    public static final String EXTRA_RETURN_SECONDS = "return_seconds";
    public static final String EXTRA_PRODUCT_PRICE = "product_price";
    public static final String EXTRA_PRODUCT_NAME = "product_name";
    public static final String EXTRA_RECEIPT_MESSAGE = "receipt_message";
    public static final String EXTRA_ORDER_ID = "order_id";

    // Extras of the result the MobilePay app returns (with EXTRA_ORDER_ID).
    public static final String EXTRA_SIGNATURE = "signature";
    public static final String EXTRA_TRANSACTION_ID = "transaction_id";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";

    private static final String DEFAULT_ERROR_MESSAGE = "Payment was not completed";

    private static MobilePay sInstance;

    private String mMerchantId;
    private int mReturnSeconds;

    private MobilePay() {
    }

    public static synchronized MobilePay getInstance() {
        if (sInstance == null) {
            sInstance = new MobilePay();
        }
        return sInstance;
    }

    public void init(String merchantId) {
        mMerchantId = merchantId;
    }

    public void setReturnSeconds(int returnSeconds) {
        mReturnSeconds = returnSeconds;
    }

    public boolean isMobilePayInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(MOBILEPAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public Intent createPaymentIntent(Payment payment) {
        Intent intent = new Intent(ACTION_PAYMENT);
        intent.setPackage(MOBILEPAY_PACKAGE);
        intent.putExtra(EXTRA_MERCHANT_ID, mMerchantId);
        intent.putExtra(EXTRA_RETURN_SECONDS, mReturnSeconds);
        if (payment.getProductPrice() != null) {
            intent.putExtra(EXTRA_PRODUCT_PRICE, payment.getProductPrice().toPlainString());
        }
        intent.putExtra(EXTRA_PRODUCT_NAME, payment.getProductName());
        intent.putExtra(EXTRA_RECEIPT_MESSAGE, payment.getReceiptMessage());
        intent.putExtra(EXTRA_ORDER_ID, payment.getOrderId());
        return intent;
    }

    public Intent createDownloadMobilePayIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + MOBILEPAY_PACKAGE));
        // The context may be the application's, which can only start an activity in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void handleResult(int resultCode, Intent data, ResultCallback callback) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            callback.onSuccess(new SuccessResult(data.getStringExtra(EXTRA_SIGNATURE),
                    data.getStringExtra(EXTRA_ORDER_ID), data.getStringExtra(EXTRA_TRANSACTION_ID)));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            String message = data != null ? data.getStringExtra(EXTRA_ERROR_MESSAGE) : null;
            callback.onFailure(new FailureResult(message != null ? message : DEFAULT_ERROR_MESSAGE));
        }
    }
}
