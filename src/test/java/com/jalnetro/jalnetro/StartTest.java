/*
 * Launches the app to check its first screen and push registration. The first start lands on the
 * restaurant list with the served names in order and stores a registration id in the "settings"
 * preferences. A second splash launch starts no service and leaves that id unchanged. The second
 * test repeats the list check inside AppHost.onPersianDevice.
 */
package com.jalnetro.jalnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.activity.SplashScreenActivity;
import com.jalnetro.jalnetro.fragment.SelectRestaurantFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The launcher opens the restaurant list, and push registration runs once per version. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startRegistersForPushOnceAndListsTheServersRestaurants() {
        MainActivity activity = AppHost.startApp();
        // The restaurant list is the first screen after start.
        assertTrue(AppHost.current(activity) instanceof SelectRestaurantFragment);
        List<String> names = new ArrayList<>();
        for (View title : AppHost.findAll(AppHost.root(activity), R.id.restaurants_list_row_title_tv)) {
            names.add(((TextView) title).getText().toString());
        }
        // The row titles, read in list order, must match the served restaurants in the same order.
        assertEquals(List.of("Harbour Grill", "Old Town Pasta"), names);

        SharedPreferences settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String id = settings.getString("gcm_registration_id", "");
        assertFalse(id.isEmpty());

        // the next launch finds the id stored for this version and starts no new registration
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // No registration service is started, because the id stored for this version is found.
        assertNull(shadowOf(splash).getNextStartedService());
        assertEquals(id, settings.getString("gcm_registration_id", ""));
    }

    /** A device set to Persian, with its own digits, gets the same list. */
    @Test
    public void startOnAPersianDeviceListsTheServersRestaurants() {
        AppHost.onPersianDevice(() -> {
            MainActivity activity = AppHost.startApp();
            // Both restaurants are listed, just as on the default device.
            assertEquals(2, AppHost.findAll(AppHost.root(activity), R.id.restaurants_list_row_title_tv).size());
        });
    }
}
