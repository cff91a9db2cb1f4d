/*
 * Drives the restaurant home through Robolectric to check which dialog, if any, appears when a
 * restaurant is opened at a given weekday and hour, and what the info screen shows. setLocalTime
 * shifts the JVM default time zone so the app's local clock reads the wanted time. restoreZone
 * puts the saved zone back after each test so later tests see the real clock. openAndGetDialog
 * clears earlier dialogs, opens a restaurant through AppHost and returns the message text of the
 * dialog left showing. One test runs against its own server, whose data is edited before launch.
 */
package com.jalnetro.jalnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.RestaurantInfoFragment;
import com.jalnetro.jalnetro.fragment.RestaurantMainMenuFragment;
import com.jalnetro.jalnetro.fragment.SelectRestaurantFragment;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.server.OrderingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The restaurant home's closed and opening-hours dialogs and the restaurant info (17). The
 * screen reads the day and hour from Calendar.getInstance(), so the tests move the local clock by
 * giving the JVM a time zone whose offset makes "now" read the wanted weekday and hour.
 */
@RunWith(RobolectricTestRunner.class)
public class RestaurantHomeTest {
    /**
     * Read once when the class loads, before any test has shifted the default zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    /**
     * Works from the real current instant read in GMT: it replaces the weekday and hour, zeroes
     * the minutes, and uses the difference as the raw offset of a new default zone. For example,
     * at 14:30:20 GMT, asking for hour 9 on the same weekday gives an offset of minus 5.5 hours,
     * so local time reads 09:00:20; seconds are left as they are. The weekday moves within the
     * current calendar week, so the offset stays under seven days, about 604,800,000 ms, and fits
     * the int that SimpleTimeZone takes.
     */
    private static void setLocalTime(int dayOfWeek, int hour) {
        long now = System.currentTimeMillis();
        Calendar wanted = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        wanted.setTimeInMillis(now);
        wanted.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        wanted.set(Calendar.HOUR_OF_DAY, hour);
        wanted.set(Calendar.MINUTE, 0);
        TimeZone.setDefault(new SimpleTimeZone((int) (wanted.getTimeInMillis() - now), "Test"));
    }

    private static String openAndGetDialog(MainActivity activity, String name) {
        // Cleared first so that a dialog from an earlier step is not read as this one's.
        ShadowAlertDialog.reset();
        AppHost.openRestaurant(activity, name);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null means either that no dialog was made or that it was already dismissed.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void closedDayNamesNextOpenDayAndSeeMoreShowsInfo() {
        // Before Monday's opening hour, so that Monday's hours must not be shown as today's.
        setLocalTime(Calendar.SUNDAY, 9);
        MainActivity activity = AppHost.startApp();
        assertEquals("Sorry, we are closed today. We open again on Monday.", openAndGetDialog(activity, "Old Town Pasta"));
        // Only one dialog may be showing, so the closed notice does not sit on top of another.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        // The negative button leads to the restaurant info screen, whose name and weekly hours are
        // checked next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.waitForScreen(activity, RestaurantInfoFragment.class);
        assertEquals("Old Town Pasta", text(activity, R.id.rest_info_name_tv));
        assertEquals("11:00 - 02:00", text(activity, R.id.rest_info_friday_oh_tv));
        assertEquals("Closed", text(activity, R.id.rest_info_sunday_oh_tv));
        // OK on the info screen returns to the restaurant home.
        AppHost.root(activity).findViewById(R.id.rest_info_ok_btn).performClick();
        AppHost.waitForScreen(activity, RestaurantMainMenuFragment.class);
    }

    @Test
    public void outsideHoursShowsTodaysHoursButAllDayRestaurantNothing() {
        setLocalTime(Calendar.TUESDAY, 8);
        MainActivity activity = AppHost.startApp();
        // At 08:00 on Tuesday, opening Harbour Grill brings up no dialog at all.
        assertNull(openAndGetDialog(activity, "Harbour Grill"));
        activity.onBackPressed();
        // Waits until the list rows are shown again before the next restaurant is opened from the
        // list.
        AppHost.waitFor(() -> !AppHost.findAll(AppHost.root(activity), R.id.restaurants_list_row_title_tv).isEmpty());
        String hours = openAndGetDialog(activity, "Old Town Pasta");
        // 08:00 is before the 11:00 opening, so the notice gives today's hours. The message is
        // passed as the assertion text so that a failure shows what was actually displayed.
        assertTrue(hours, hours.startsWith("The restaurant is open today from 11:00 to 22:00."));
    }

    /** Monday's "yesterday" is Sunday: at 01:00 a Sunday opening until 02:00 still runs. */
    @Test
    public void mondayNightCountsSundayAsStillOpen() throws Exception {
        // The edit changes entry 6 of restaurant 102's openTime, the Sunday entry according to the
        // method comment, to open from 12:00 to 02:00.
        OrderingServer server = AppHost.serve(0, data -> {
            com.google.gson.JsonObject sunday = AppHost.restaurant(data, 102).getAsJsonArray("openTime").get(6).getAsJsonObject();
            sunday.addProperty("openHourFrom", "12:00");
            sunday.addProperty("openHourTo", "02:00");
            sunday.addProperty("isClosed", false);
        });
        try {
            // Set after the server starts and before launch, so the app reads 01:00 on Monday from
            // its first screen.
            setLocalTime(Calendar.MONDAY, 1);
            MainActivity activity = AppHost.launchApp(server.baseUrl());
            AppHost.waitFor(() -> !AppHost.findAll(AppHost.root(activity), R.id.restaurants_list_row_title_tv).isEmpty());
            assertNull(openAndGetDialog(activity, "Old Town Pasta"));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop();
        }
    }

    /** The home asked for before a restaurant is chosen shows nothing, and back leads to the list. */
    @Test
    public void homeWithoutRestaurantResumesAndBackLeadsToList() {
        MainActivity activity = AppHost.startApp();
        // Asks for the home screen directly, without a restaurant having been opened first.
        activity.showFragment(FragmentOptions.ID_RESTAURANT_MAIN_MENU_FRAGMENT);
        AppHost.waitForScreen(activity, RestaurantMainMenuFragment.class);
        activity.onBackPressed();
        AppHost.waitForScreen(activity, SelectRestaurantFragment.class);
    }

    /**
     * Reads the text of the TextView with the given id under the app's root view.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) AppHost.root(activity).findViewById(id)).getText().toString();
    }
}
