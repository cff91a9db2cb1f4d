// Stand-in for the MobilePay SDK's result of a failed payment.
package dk.danskebank.mobilepay.sdk.model;

public class FailureResult {

    private final String mErrorMessage;

    public FailureResult(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
