package com.jalnetro.jalnetro;

import static org.junit.Assert.assertEquals;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.RestaurantMainMenuFragment;
import com.jalnetro.jalnetro.fragment.SelectServerFragment;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.server.OrderingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Select server (20): a long press on the settings tile; a server button logs out, then switches. */
@RunWith(RobolectricTestRunner.class)
public class SelectServerTest {

    @After
    public void pointBack() {
        // Switching servers changes IWaiterRequest.SERVER_START_POINT, which outlives this test,
        // so it is pointed back afterwards.
        AppHost.pointAtServer();
    }

    @Test
    public void switchLogsOutAtTheOldServerAndAsksTheNewOne() {
        MainActivity activity = AppHost.startApp();
        OrderingServer server = AppHost.server(); // taken once: server() points the app at it
        AppHost.openRestaurant(activity, "Harbour Grill");
        String email = AppHost.openSettingsAsFreshUser(activity);
        activity.onBackPressed();
        // the home screen sends the push token of the signed-in user
        AppHost.waitFor(() -> !server.deviceTokens(email).isEmpty());
        AppHost.waitForScreen(activity, RestaurantMainMenuFragment.class);

        AppHost.root(activity).findViewById(R.id.restaurant_my_settings).performLongClick();
        AppHost.waitForScreen(activity, SelectServerFragment.class);
        AppHost.root(activity).findViewById(R.id.tv_local).performClick();
        // Logging out removes the token at the old server, and the stored token becomes the string
        // "null", not a null value.
        AppHost.waitFor(() -> server.deviceTokens(email).isEmpty()
                && ProfileUtils.getProfileIWaiterToken(activity).equals("null"));
        assertEquals("http://localhost/iwaiterapi/", IWaiterRequest.SERVER_START_POINT);
        // the restaurant list is asked of the new server, where nothing answers
        AppHost.waitFor(() -> AppHost.connectionDialog() != null);
    }
}
