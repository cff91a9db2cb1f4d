/*
 * Checks a delayed-order push while the app is already open at Harbour Grill. A past order is
 * added on the server for a new e-mail, that user signs up through "my orders", and the app goes
 * back to the main menu before the push arrives. push feeds a message to the listener service and
 * returns the notification posted under the order's id; tap hands its saved intent to the running
 * activity. A push for the open restaurant must open the orders screen with the order marked in
 * red without reloading the menu, and one for another restaurant must change nothing.
 */
package com.jalnetro.jalnetro;

import static com.jalnetro.jalnetro.AppHost.current;
import static com.jalnetro.jalnetro.AppHost.findAll;
import static com.jalnetro.jalnetro.AppHost.root;
import static com.jalnetro.jalnetro.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;


import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.MyOrdersFragment;
import com.jalnetro.jalnetro.fragment.RestaurantMainMenuFragment;
import com.jalnetro.jalnetro.gcm.IwaiterGcmListenerService;
import com.jalnetro.jalnetro.other.IWaiterApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

/** A push about a delayed order: its notification's tap opens the orders screen (4) with that order. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void delayedOrderPushTapOpensTheOrdersAndAnotherRestaurantsIsIgnored() {
        // The nanosecond time makes a new e-mail on each run, so the user's history holds only the
        // order added below.
        String email = "push." + System.nanoTime() + "@example.com";
        int orderId = AppHost.server().addPastOrder(email,
                OrderHistoryTest.pastOrder(OrderHistoryTest.COLA_AND_GONE_BURGER, "null", 1));
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, "Harbour Grill");
        // With no user signed in yet, the "my orders" tile leads to sign-up, and after it to the
        // orders screen.
        root(activity).findViewById(R.id.restaurant_my_orders_categories_gl).performClick();
        AppHost.signUp(activity, email);
        waitFor(() -> current(activity) instanceof MyOrdersFragment);
        activity.onBackPressed();
        AppHost.waitForScreen(activity, RestaurantMainMenuFragment.class);
        IWaiterApplication app = IWaiterApplication.getInstance();
        // Kept to check below that handling the push does not load the restaurant's menu again.
        Object menu = app.getGetRestaurantMenuResponse();

        Notification notification = push(activity, orderId, 101);
        assertEquals("Your order is delayed", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        tap(activity, notification);
        waitFor(() -> current(activity) instanceof MyOrdersFragment
                && !findAll(root(activity), R.id.my_orders_row_order_table_num).isEmpty());
        TextView row = (TextView) findAll(root(activity), R.id.my_orders_row_order_table_num).get(0);
        // Text colour is how the screen marks the delayed order.
        assertEquals(Color.RED, row.getCurrentTextColor()); // the delayed order is marked
        // The same menu response object shows the app did not go back through the restaurant list.
        assertSame(menu, app.getGetRestaurantMenuResponse()); // not through the restaurant list
        // The stored push data is cleared once the orders screen has used it.
        assertNull(app.getOrderDelayedBundle());

        activity.onBackPressed();
        AppHost.waitForScreen(activity, RestaurantMainMenuFragment.class);
        // A different order id gives a separate notification; restaurant 102 is not the one open.
        tap(activity, push(activity, orderId + 1000, 102));
        waitFor(() -> true);
        assertTrue(current(activity) instanceof RestaurantMainMenuFragment);
        // The open restaurant stays 101, the screen stays the main menu and no push data is kept.
        assertEquals(101, app.getRestaurantBean().getId());
        assertNull(app.getOrderDelayedBundle());
    }

    /**
     * The data is passed with the keys and string values given here; the service is created
     * through Robolectric and its handler called directly, and the notification is looked up by
     * the order id as its notification id.
     */
    private static Notification push(MainActivity activity, int orderId, int restaurantId) {
        Bundle data = new Bundle();
        data.putString("orderId", String.valueOf(orderId));
        data.putString("msgId", "7");
        data.putString("restauranId", String.valueOf(restaurantId));
        data.putString("action", "2");
        data.putString("alert", "Your order is delayed");
        Robolectric.buildService(IwaiterGcmListenerService.class).create().get().onMessageReceived("sender", data);
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(orderId);
    }

    /** What the system does on a tap while the app is on top (CLEAR_TOP | SINGLE_TOP): a new intent. */
    private static void tap(MainActivity activity, Notification notification) {
        // The intent saved in the notification's PendingIntent is delivered through onNewIntent,
        // with no new activity started.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, intent);
    }
}
