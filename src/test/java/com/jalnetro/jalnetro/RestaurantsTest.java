/*
 * Checks restaurant selection: opening a listed restaurant stores it and its menu in the
 * application object, a family with a single restaurant skips the list, and a last known location
 * close to a restaurant brings up a prompt to open it. It also checks that location updates follow
 * the activity's start and stop. promptAt places a fresh GPS fix, launches the app and returns the
 * dialog left showing. It keeps the activity in mActivity so the nearby test can continue on it.
 * Two tests run against their own server, whose data is edited first.
 */
package com.jalnetro.jalnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.RestaurantMainMenuFragment;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.server.OrderingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Choosing a restaurant loads its menu and opens its home (1). */
@RunWith(RobolectricTestRunner.class)
public class RestaurantsTest {
    /**
     * Set by promptAt and used afterwards by nearbyPromptOnlyWithin500Metres to reach the screen
     * the prompt leads to.
     */
    private MainActivity mActivity;

    @Test
    public void chosenRestaurantsMenuLoadsAndHomeOpens() {
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, "Harbour Grill");
        IWaiterApplication app = IWaiterApplication.getInstance();
        // 101 is Harbour Grill's id in the served data, and the first category of its menu is
        // Pizza.
        assertEquals(101, app.getRestaurantBean().getId());
        assertEquals("Pizza", app.getRestaurantMenu().get(0).getTitle());
    }

    @Test
    public void familyWithOneRestaurantSelectsIt() throws Exception {
        OrderingServer server = AppHost.serve(0, data -> {
            JsonArray rests = data.getAsJsonArray("families").get(0).getAsJsonObject().getAsJsonArray("restaurants");
            // Removes the second restaurant of the first family and leaves one, so launch goes
            // straight to that restaurant's home with id 101.
            rests.remove(1);
        });
        try {
            MainActivity activity = AppHost.launchApp(server.baseUrl());
            AppHost.waitForScreen(activity, RestaurantMainMenuFragment.class);
            assertEquals(101, IWaiterApplication.getInstance().getRestaurantBean().getId());
            assertNotNull(IWaiterApplication.getInstance().getRestaurantMenu());
        } finally {
            server.stop();
        }
    }

    /** Old Town Pasta is at 56.16 N 10.2 E; 0.0027 degrees north is 0.3 km, 0.018 is 2 km. */
    @Test
    public void nearbyPromptOnlyWithin500Metres() {
        // 56.178 is 0.018 degrees north of the restaurant, about 2 km, so no prompt appears.
        assertNull(promptAt(56.178));
        // 56.1627 is 0.0027 degrees north, about 0.3 km and inside 500 metres, so a prompt naming
        // the restaurant appears.
        AlertDialog prompt = promptAt(56.1627);
        assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString().contains("Old Town Pasta"));
        // Accepting the prompt opens restaurant 102, Old Town Pasta.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitForScreen(mActivity, RestaurantMainMenuFragment.class);
        assertEquals(102, IWaiterApplication.getInstance().getRestaurantBean().getId());
    }

    /**
     * The user leaves the list before it arrives: the late list must not start location updates
     * again; back on the list they start again.
     */
    @Test
    public void listArrivingAfterLeavingStartsNoLocationUpdates() {
        AppHost.installApp();
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // By the end of setup the activity has registered for location updates.
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        // Leaving the activity before the list arrives must remove the location listeners.
        controller.pause().stop();
        AppHost.waitFor(() -> IWaiterApplication.getInstance().getRestaurantList() != null);
        // The listeners stay removed even after the late list has arrived in the stopped activity.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        // Coming back to the list must register for updates again.
        controller.start().resume();
        AppHost.waitFor(() -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    /** Launches with a fresh last known location and returns the dialog shown over the list, if any. */
    private AlertDialog promptAt(double latitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(10.2);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now so that the fix
        // counts as fresh.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Cleared so that only a dialog raised by this launch is returned.
        ShadowAlertDialog.reset();
        mActivity = AppHost.startApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
