/*
 * Checks MobilePay payment from the payment screen: the download page when the MobilePay app is
 * absent, an order made after a successful result, and messages for a cancelled or failed result.
 * toPayment opens the restaurant and goes to payment with a Cola. It keeps the signed-up e-mail in
 * mEmail, so ordersOf can count that user's orders on the server. The MobilePay app's answer is
 * played back with Robolectric's receiveResult on the intent the app started.
 */
package com.jalnetro.jalnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.PaymentMethodBean;
import com.jalnetro.jalnetro.fragment.SelectPaymentMethodFragment;
import com.jalnetro.jalnetro.fragment.ThankYouForOrderFragment;
import com.jalnetro.server.OrderingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dk.danskebank.mobilepay.sdk.MobilePay;

/**
 * Paying by MobilePay on the payment screen (16): the MobilePay app missing, paid, cancelled and
 * failed.
 */
@RunWith(RobolectricTestRunner.class)
public class MobilePayTest {

    /**
     * Set by toPayment; JUnit makes a new instance for each test, so it always holds the current
     * test's user.
     */
    private String mEmail;

    private MainActivity toPayment() {
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, "Harbour Grill");
        mEmail = AppHost.orderToPayment(activity, "Cola");
        return activity;
    }

    @Test
    public void notInstalledOpensTheDownload() {
        MainActivity activity = toPayment();
        AppHost.pay(activity, PaymentMethodBean.MOBILEPAY_PAYMENT_METHOD_TYPE);

        // With no MobilePay package installed, choosing it starts a view intent for the store page
        // instead of a payment.
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("market://details?id=dk.danskebank.mobilepay", download.getDataString());
        AppHost.waitForReplies(activity);
        // No order may reach the server when the payment never started.
        assertEquals(0, ordersOf(mEmail));
    }

    /** The first, placeholder request is refused by the server; the one after the payment makes the order. */
    @Test
    public void paidOrderIsMade() {
        MainActivity activity = toPayment();
        Intent payment = startPayment(activity);
        assertEquals(MobilePay.ACTION_PAYMENT, payment.getAction());
        // Before any result comes back there is still no order for this user.
        assertEquals(0, ordersOf(mEmail));

        // The result repeats the order id taken from the payment intent, together with a signature
        // and a transaction id.
        Intent result = new Intent().putExtra(MobilePay.EXTRA_SIGNATURE, "sig")
                .putExtra(MobilePay.EXTRA_ORDER_ID, payment.getStringExtra(MobilePay.EXTRA_ORDER_ID))
                .putExtra(MobilePay.EXTRA_TRANSACTION_ID, "tx-1");
        shadowOf(activity).receiveResult(payment, Activity.RESULT_OK, result);

        AppHost.waitForScreen(activity, ThankYouForOrderFragment.class);
        assertEquals(1, ordersOf(mEmail));
        // The newest order on the server records MobilePay as the payment type.
        assertEquals(PaymentMethodBean.MOBILEPAY_PAYMENT_METHOD_TYPE,
                AppHost.server().orders().get(AppHost.server().orders().size() - 1).json.get("paidBy").getAsInt());
    }

    @Test
    public void cancelledAndFailedPaymentsSaySo() {
        MainActivity activity = toPayment();
        // A cancel result carries no data and only shows the cancelled toast.
        shadowOf(activity).receiveResult(startPayment(activity), Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.payment_method_payment_was_canceled), ShadowToast.getTextOfLatestToast());

        Intent failure = new Intent().putExtra(MobilePay.EXTRA_ERROR_MESSAGE, "Card declined");
        // A result of RESULT_FIRST_USER with an error message counts as a failure, and the toast
        // puts the message after the failure text.
        shadowOf(activity).receiveResult(startPayment(activity), Activity.RESULT_FIRST_USER, failure);
        assertEquals(activity.getString(R.string.payment_method_payment_failed) + " Card declined",
                ShadowToast.getTextOfLatestToast());
        AppHost.waitForReplies(activity);
        // After either outcome the app stays on the payment screen and no order exists.
        assertTrue(AppHost.current(activity) instanceof SelectPaymentMethodFragment);
        assertEquals(0, ordersOf(mEmail));
    }

    /** Installs the MobilePay app, chooses MobilePay and returns the payment intent once the first request is answered. */
    private static Intent startPayment(MainActivity activity) {
        // Registering a package under MobilePay's name with the shadow package manager makes the
        // app find MobilePay installed.
        PackageInfo info = new PackageInfo();
        info.packageName = MobilePay.MOBILEPAY_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(info);
        AppHost.pay(activity, PaymentMethodBean.MOBILEPAY_PAYMENT_METHOD_TYPE);
        AppHost.waitForReplies(activity);
        // The payment is started for a result, so the next such start is the intent the test
        // answers.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Counts only the server orders whose e-mail matches, so orders of other users are ignored.
     */
    private static int ordersOf(String email) {
        int count = 0;
        for (OrderingServer.Order order : AppHost.server().orders()) {
            if (order.email.equals(email)) {
                count++;
            }
        }
        return count;
    }
}
