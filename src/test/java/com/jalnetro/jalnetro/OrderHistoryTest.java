/*
 * Drives the app from a cash order at Harbour Grill to the order history, after adding two more
 * past orders for the same e-mail on the server, then reorders from that history. The history
 * screen is checked for row order, payment labels, date format, dish lines with their addons and
 * the order comment. Each reorder is checked for the dialog naming what left the menu and for what
 * reaches the overview. pastOrder and COLA_AND_GONE_BURGER are also used by PushTest to give a
 * user a history. The test relies on the server numbering orders one after another, since the
 * order placed first is expected as truffle - 1.
 */
package com.jalnetro.jalnetro;

import static com.jalnetro.jalnetro.AppHost.current;
import static com.jalnetro.jalnetro.AppHost.findAll;
import static com.jalnetro.jalnetro.AppHost.root;
import static com.jalnetro.jalnetro.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.PaymentMethodBean;
import com.jalnetro.jalnetro.fragment.MyOrdersFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.fragment.ThankYouForOrderFragment;
import com.jalnetro.jalnetro.other.IWaiterApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Order history (screen 4) and reorder into the overview (screen 6). */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest {

    /** A past Harbour Grill order in the server's history shape. */
    static JsonObject pastOrder(String categories, String comment, int paidBy) {
        // The JSON is built by concatenation, so categories and comment go in raw and must already
        // be JSON: callers pass "null" for no comment and a quoted string such as "\"No ice\"" for
        // one. Creation date, pick-up time and total are the same for every order built here.
        return JsonParser.parseString("{\"creationDate\":\"2024-01-05T10:20:30.123Z\",\"pickupTime\":\"12:30\","
                + "\"isDelivery\":false,\"isTakeaway\":true,\"isCanceled\":false,\"customizeOrder\":" + comment
                + ",\"restaurantId\":101,\"totalAmount\":140,\"deliveryAmount\":null,\"paidBy\":" + paidBy
                + ",\"categories\":[" + categories + "]}").getAsJsonObject();
    }

    /**
     * One category holding Cola (1301, qty 2) and Burger (1999); the reorder below expects Cola
     * back with its quantity and Burger reported as no longer on the menu.
     */
    static final String COLA_AND_GONE_BURGER = "{\"id\":13,\"title\":\"Drinks\",\"items\":["
            + "{\"id\":1301,\"title\":\"Cola\",\"price\":20,\"qty\":2,\"addons\":[]},"
            + "{\"id\":1999,\"title\":\"Burger\",\"price\":100,\"qty\":1,\"addons\":[]}]}";

    /**
     * Collects the text of every view with the given id, in the order findAll returns them; each
     * such view must be a TextView, or the cast throws.
     */
    private static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        for (View v : findAll(root, id)) {
            out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    @Test
    public void historyListsOrdersNewestFirstAndReorderReportsWhatLeftTheMenu() {
        // A real order comes first so that the e-mail exists on the server and already has one
        // order before the two past orders are added.
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, "Harbour Grill");
        String email = AppHost.orderToPayment(activity, "Cola");
        AppHost.pay(activity, PaymentMethodBean.CASH_PAYMENT_METHOD_TYPE);
        AppHost.waitForScreen(activity, ThankYouForOrderFragment.class);
        // Margherita with Cheese (5021) and Truffle (5999), paid with type 0 and with no comment;
        // the first reorder expects the Truffle to be gone.
        int truffle = AppHost.server().addPastOrder(email, pastOrder("{\"id\":11,\"title\":\"Pizza\",\"items\":["
                + "{\"id\":1101,\"title\":\"Margherita\",\"price\":80,\"qty\":1,\"addons\":["
                + "{\"id\":5021,\"title\":\"Cheese\",\"price\":10},{\"id\":5999,\"title\":\"Truffle\",\"price\":30}]}]}",
                "null", 0));
        // Added last, so it gets the highest number and is expected at the top of the list.
        int burger = AppHost.server().addPastOrder(email, pastOrder(COLA_AND_GONE_BURGER, "\"No ice\"", 1));
        root(activity).findViewById(R.id.thank_you_for_order_show_my_orders).performClick();
        // The history loads after the click, so the test waits until all three order rows exist.
        waitFor(() -> findAll(root(activity), R.id.my_orders_row_order_num).size() == 3);

        assertTrue(current(activity) instanceof MyOrdersFragment);
        assertEquals(List.of("Order #" + burger, "Order #" + truffle, "Order #" + (truffle - 1)),
                texts(root(activity), R.id.my_orders_row_order_num));
        // Label per row, newest first: paidBy 1 shows "Cash", paidBy 0 shows "Total", and the cash
        // order placed through the app shows "Cash".
        assertEquals(List.of("Cash", "Total", "Cash"), texts(root(activity), R.id.order_row_bill_paid));
        assertEquals("05.Jan 2024", texts(root(activity), R.id.my_orders_row_order_date).get(0));
        // Dish lines run across all rows: Cola and Burger of the newest order, then Margherita
        // with each addon on its own "+ " line, then the Cola of the first order.
        assertEquals(List.of("Cola", "Burger", "Margherita\n+ Cheese\n+ Truffle", "Cola"),
                texts(root(activity), R.id.my_orders_item_dish_name));
        assertEquals("No ice", texts(root(activity), R.id.comments_tv).get(0));

        // The Truffle is gone: a dialog names it, the rest goes to the overview.
        findAll(root(activity), R.id.my_orders_reorder).get(1).performClick();
        AppHost.waitForScreen(activity, NewOrderFragment.class);
        // The dialog text doubles as the failure message, so a failing check shows what the dialog
        // said.
        assertTrue(message(), message().contains("Truffle"));
        assertEquals(List.of("Margherita\n+ Cheese"), texts(root(activity), R.id.menu_item_tv));

        // Back leads to the history again; the Burger is gone.
        activity.onBackPressed();
        AppHost.waitForScreen(activity, MyOrdersFragment.class);
        // Coming back reloads the history, so the buttons are awaited again before index 0, the
        // newest order, is clicked.
        waitFor(() -> findAll(root(activity), R.id.my_orders_reorder).size() == 3);
        findAll(root(activity), R.id.my_orders_reorder).get(0).performClick();
        AppHost.waitForScreen(activity, NewOrderFragment.class);
        assertTrue(message(), message().contains("These dishes are no longer on the menu:\n- Burger"));
        assertTrue(texts(root(activity), R.id.menu_item_tv).contains("Cola"));
        assertTrue(texts(root(activity), R.id.menu_item_quantity_tv).contains("2x"));
        // The reorder carries the order's comment into the application as its additional info.
        assertEquals("No ice", IWaiterApplication.getInstance().getAdditionalInfo());
    }

    /**
     * Reads the most recently created alert dialog, so it must be called after the action whose
     * dialog is checked.
     */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }
}
