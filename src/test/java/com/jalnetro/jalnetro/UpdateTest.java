/*
 * Checks the update screen shown at start. launchWithVersions serves data whose versions entry "1"
 * carries the given latest and minimum versions, launches the app against that server and waits
 * for the update screen. The server is kept in mServer so that stopServer can stop it after each
 * test. When the minimum is below the latest, Continue is shown and leads to the list; when both
 * are equal, Continue is gone and back closes the app.
 */
package com.jalnetro.jalnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.SelectRestaurantFragment;
import com.jalnetro.jalnetro.fragment.UpdateFragment;
import com.jalnetro.server.OrderingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The version check at start shows the update screen (18), with Continue unless forced. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Set by launchWithVersions, which every test calls, so stopServer always finds a server to
     * stop.
     */
    private OrderingServer mServer;

    @After
    public void stopServer() {
        mServer.stop();
    }

    private MainActivity launchWithVersions(String latest, String minimum) throws Exception {
        mServer = AppHost.serve(0, data -> {
            JsonObject android = data.getAsJsonObject("versions").getAsJsonObject("1");
            android.addProperty("latestVersion", latest);
            android.addProperty("minimumVersion", minimum);
        });
        MainActivity activity = AppHost.launchApp(mServer.baseUrl());
        AppHost.waitForScreen(activity, UpdateFragment.class);
        return activity;
    }

    @Test
    public void offeredUpdateContinuesToTheRestaurantList() throws Exception {
        MainActivity activity = launchWithVersions("4.4.0", "4.0.0");
        View next = AppHost.root(activity).findViewById(R.id.update_fragment_continue_tv);
        // With minimum 4.0.0 below latest 4.4.0, the update is offered but not forced, so Continue
        // is visible.
        assertTrue(next.isShown());
        next.performClick();
        // Waits until both rows of the restaurant list are shown.
        AppHost.waitFor(() -> AppHost.findAll(AppHost.root(activity), R.id.restaurants_list_row_title_tv).size() == 2);
        assertTrue(AppHost.current(activity) instanceof SelectRestaurantFragment);
    }

    @Test
    public void forcedUpdateHasNoContinueAndBackCloses() throws Exception {
        MainActivity activity = launchWithVersions("4.4.0", "4.4.0");
        assertEquals(View.GONE, AppHost.root(activity).findViewById(R.id.update_fragment_continue_tv).getVisibility());
        activity.onBackPressed();
        // With no Continue, back finishes the activity instead of reaching the list.
        assertTrue(activity.isFinishing());
    }
}
