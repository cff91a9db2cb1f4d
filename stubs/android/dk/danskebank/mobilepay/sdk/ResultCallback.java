// Stand-in for the MobilePay SDK's payment result callback.
package dk.danskebank.mobilepay.sdk;

import dk.danskebank.mobilepay.sdk.model.FailureResult;
import dk.danskebank.mobilepay.sdk.model.SuccessResult;

public interface ResultCallback {

    void onSuccess(SuccessResult result);

    void onFailure(FailureResult result);

    void onCancel();
}
