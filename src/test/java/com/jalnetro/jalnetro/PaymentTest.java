/*
 * Runs the payment screen end to end against the test server. Each flow starts the app, opens
 * Harbour Grill, orders one Cola to the payment screen and pays, then checks what the server
 * stored through lastOrderOf. Cash, card with a wrong and then a right CVV, a repeated card order,
 * a locale with non-Latin digits, a lost reply and the thank-you countdown are covered. A last
 * test parses order replies directly. Tests that point the app at another server put it back in a
 * finally block.
 */
package com.jalnetro.jalnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.PaymentMethodBean;
import com.jalnetro.jalnetro.fragment.AddCreditCardFragment;
import com.jalnetro.jalnetro.fragment.CvvNumberFragment;
import com.jalnetro.jalnetro.fragment.MySettingsFragment;
import com.jalnetro.jalnetro.fragment.ThankYouForOrderFragment;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.response.CreateOrderResponse;
import com.jalnetro.server.OrderingServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Paying on the payment screen (16) of Harbour Grill by cash and by card (CVV screen 11), and the
 * parsing of the Order/CreateOrderAndPayBill reply.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private static final String HARBOUR_GRILL = "Harbour Grill";

    @Test
    public void cashOrderReachesTheServerAndThanks() {
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, HARBOUR_GRILL);
        String email = AppHost.orderToPayment(activity, "Cola");
        AppHost.pay(activity, PaymentMethodBean.CASH_PAYMENT_METHOD_TYPE);

        AppHost.waitForScreen(activity, ThankYouForOrderFragment.class);
        // The stored order must carry the payment type, the restaurant (101), takeaway, and the
        // Cola as item 1301 with quantity 1 in its first category.
        JsonObject order = lastOrderOf(email);
        assertEquals(PaymentMethodBean.CASH_PAYMENT_METHOD_TYPE, order.get("paidBy").getAsInt());
        assertEquals(101, order.get("restaurantId").getAsInt());
        assertTrue(order.get("isTakeaway").getAsBoolean());
        JsonObject line = order.getAsJsonArray("categories").get(0).getAsJsonObject()
                .getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(1301, line.get("id").getAsInt());
        assertEquals(1, line.get("qty").getAsInt());
    }

    /** On a device set to Persian, with its own digits, the pick-up time still goes in Latin digits. */
    @Test
    public void persianDeviceSendsThePickUpTimeInLatinDigits() {
        // The whole flow runs with the device set to Persian, so any pick-up time formatted with
        // the locale's digits would fail the pattern below.
        AppHost.onPersianDevice(() -> {
            MainActivity activity = AppHost.startApp();
            AppHost.openRestaurant(activity, HARBOUR_GRILL);
            String email = AppHost.orderToPayment(activity, "Cola");
            AppHost.pay(activity, PaymentMethodBean.CASH_PAYMENT_METHOD_TYPE);

            AppHost.waitForScreen(activity, ThankYouForOrderFragment.class);
            // Exactly two ASCII digits, a colon and two ASCII digits.
            assertTrue(lastOrderOf(email).get("pickupTime").getAsString().matches("[0-9]{2}:[0-9]{2}"));
        });
    }

    /** Leaving the thank-you screen another way than back or "my orders" ends its countdown. */
    @Test
    public void thankYouCountdownEndsWhenTheScreenIsLeft() {
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, HARBOUR_GRILL);
        AppHost.orderToPayment(activity, "Cola");
        AppHost.pay(activity, PaymentMethodBean.CASH_PAYMENT_METHOD_TYPE);
        AppHost.waitForScreen(activity, ThankYouForOrderFragment.class);

        // The thank-you screen is left through the menu instead of back or "my orders".
        activity.showFragment(FragmentOptions.ID_MY_SETTINGS);
        AppHost.waitForScreen(activity, MySettingsFragment.class);
        // The main looper is run 21 seconds ahead to pass the countdown; if it still ran, it would
        // move away from the settings screen and the check below would fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(AppHost.current(activity) instanceof MySettingsFragment);
    }

    /**
     * Card with no card saved: the card is added on the way (9), then the CVV screen (11) pays. A
     * wrong CVV and the same order again get their dialogs.
     */
    @Test
    public void cardPaymentWithWrongCvvAndDuplicate() {
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, HARBOUR_GRILL);
        String email = AppHost.orderToPayment(activity, "Cola");
        // The signed-up user has no saved card, so paying by card first opens the add-card screen.
        AppHost.pay(activity, PaymentMethodBean.CARD_PAYMENT_METHOD_TYPE);
        AppHost.waitForScreen(activity, AddCreditCardFragment.class);
        View root = AppHost.root(activity);
        ((EditText) root.findViewById(R.id.add_card_number_et)).setText("4111111111111111");
        ((EditText) root.findViewById(R.id.add_card_exp_date_et)).setText("12/30");
        ((EditText) root.findViewById(R.id.add_card_cvv_et)).setText("123");
        root.findViewById(R.id.add_card_save_btn).performClick();

        AppHost.waitForScreen(activity, CvvNumberFragment.class);
        // The saved card is shown masked with only its last four digits.
        assertEquals("**** **** **** 1111", ((TextView) root.findViewById(R.id.cvv_card_number)).getText().toString());
        // A wrong CVV gets the wrong-CVV dialog, keeps the CVV screen and clears the field so it
        // can be typed again.
        payWithCvv(activity, "999");
        assertDialog(activity, R.string.cvv_wrongcvv_dialog_title);
        assertTrue(AppHost.current(activity) instanceof CvvNumberFragment);
        assertEquals("", ((EditText) root.findViewById(R.id.cvv_num_et1)).getText().toString());

        payWithCvv(activity, "123");
        AppHost.waitForScreen(activity, ThankYouForOrderFragment.class);
        assertEquals(PaymentMethodBean.CARD_PAYMENT_METHOD_TYPE, lastOrderOf(email).get("paidBy").getAsInt());
        // Orders are counted so the repeated order below can be shown not to be stored.
        int orders = AppHost.server().orders().size();

        // the same order again within the minute: the saved card leads straight to the CVV screen
        activity.onBackPressed();
        AppHost.waitForScreen(activity, com.jalnetro.jalnetro.fragment.RestaurantMainMenuFragment.class);
        AppHost.orderToPayment(activity, "Cola");
        AppHost.pay(activity, PaymentMethodBean.CARD_PAYMENT_METHOD_TYPE);
        AppHost.waitForScreen(activity, CvvNumberFragment.class);
        payWithCvv(activity, "123");
        // The same order again within the minute gets the several-times dialog and adds no order
        // on the server.
        assertDialog(activity, R.string.cvv_several_times_order_msg);
        assertEquals(orders, AppHost.server().orders().size());
    }

    /** The server takes the order but its reply is lost: the order is sent once and Retry is offered. */
    @Test
    public void orderWhoseReplyIsLostIsSentOnce() throws Exception {
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, HARBOUR_GRILL);
        AppHost.orderToPayment(activity, "Cola");
        AtomicInteger received = new AtomicInteger();
        // Port 0 lets the system pick a free port on the loopback address; the handler counts each
        // request and closes the exchange without any response, so the app sees the connection end
        // with no reply.
        HttpServer lost = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        lost.createContext("/api/", exchange -> {
            received.incrementAndGet();
            exchange.close(); // no reply
        });
        lost.start();
        try {
            // The app is pointed at this server only for the payment; the finally block stops it
            // and points the app back at the test server even if an assertion fails.
            IWaiterRequest.setServerStartPoint("http://127.0.0.1:" + lost.getAddress().getPort() + "/api/");
            AppHost.pay(activity, PaymentMethodBean.CASH_PAYMENT_METHOD_TYPE);
            AppHost.waitFor(() -> AppHost.connectionDialog() != null);
            // One request with the connection dialog showing means the order was not sent again on
            // its own.
            assertEquals(1, received.get());
        } finally {
            lost.stop(0);
            AppHost.pointAtServer();
        }
    }

    @Test
    public void orderReplyParsing() {
        // build parses the raw reply text; result true means success with no error.
        CreateOrderResponse ok = (CreateOrderResponse) new CreateOrderResponse().build("{\"result\":true}");
        assertTrue(ok.isResultIsOK());
        assertFalse(ok.hasError());

        CreateOrderResponse refused = (CreateOrderResponse) new CreateOrderResponse()
                .build("{\"result\":false,\"error\":\"Gateway Rejected: cvv\"}");
        assertFalse(refused.isResultIsOK());
        assertEquals("Gateway Rejected: cvv", refused.getErrorString());

        // no "error" key: the error stays null (CvvNumberFragment then calls equals on it)
        CreateOrderResponse bare = (CreateOrderResponse) new CreateOrderResponse().build("{\"result\":false}");
        assertFalse(bare.isResultIsOK());
        assertNull(bare.getErrorString());
    }

    /**
     * The whole CVV goes into the first field before continue, then the test waits for the
     * server's replies to be handled.
     */
    private static void payWithCvv(MainActivity activity, String cvv) {
        View root = AppHost.root(activity);
        ((EditText) root.findViewById(R.id.cvv_num_et1)).setText(cvv);
        root.findViewById(R.id.cvv_num_continue_btn).performClick();
        AppHost.waitForReplies(activity);
    }

    /**
     * The latest dialog must be showing and its message must equal the given string resource.
     */
    private static void assertDialog(MainActivity activity, int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
    }

    /**
     * Searching from the end returns the newest order of that e-mail, so earlier orders of the
     * same user are skipped.
     */
    private static JsonObject lastOrderOf(String email) {
        List<OrderingServer.Order> orders = AppHost.server().orders();
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (orders.get(i).email.equals(email)) {
                return orders.get(i).json;
            }
        }
        throw new AssertionError("no order for " + email);
    }
}
