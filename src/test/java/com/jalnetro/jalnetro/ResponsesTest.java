/*
 * Checks the server replies the start screens are built from, and the opening-hour values the home
 * screen reads. Restaurants come from the server's data file and go through the app's own list
 * parser via parse. One test feeds a reply with a message straight to the restaurant list screen
 * and checks that the message is shown and nothing is selected. Others check that a restaurant
 * missing a required key is dropped alone, that an update reply without the force flag still asks
 * for an update, what opening and closing times are read, and that a restaurant keeps its hours
 * through Java serialization.
 */
package com.jalnetro.jalnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.fragment.SelectRestaurantFragment;
import com.jalnetro.jalnetro.response.GetAllRestaurantsResponse;
import com.jalnetro.jalnetro.response.NeedUpdateResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/** The replies the start screens rest on, and the opening-hour values the home screen reads. */
@RunWith(RobolectricTestRunner.class)
public class ResponsesTest {
    /**
     * One hour in milliseconds; the times below are measured from midnight.
     */
    private static final int HOUR = 3600000;

    /** The family's restaurants as the server stand-in keeps them. */
    private static JsonArray restaurants() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/server/com/jalnetro/server/data.json")), "UTF-8");
        return JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("families").get(0).getAsJsonObject().getAsJsonArray("restaurants");
    }

    private static List<RestaurantBean> parse(String body) {
        return ((GetAllRestaurantsResponse) new GetAllRestaurantsResponse(RuntimeEnvironment.getApplication().getResources())
                .build(body)).getRestaurants();
    }

    @Test
    public void listWithMessageShowsItAndSelectsNothing() throws Exception {
        MainActivity activity = AppHost.startApp();
        // The first list is left to settle for a second so that its own selection check has run
        // before the test's reply arrives.
        idle(); // past the first list's auto-select check
        JsonArray one = new JsonArray();
        one.add(restaurants().get(0));
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "Closed for holidays");
        reply.add("restaurants", one);
        ((SelectRestaurantFragment) AppHost.current(activity)).OnFragmentReceivedResponse(
                new GetAllRestaurantsResponse(activity.getResources()).build(reply.toString()));
        AppHost.waitFor(() -> AppHost.findAll(AppHost.root(activity), R.id.restaurants_list_row_title_tv).size() == 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Closed for holidays", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Another second passes and the screen must still be the restaurant list: with a message,
        // even a single restaurant is not picked on its own.
        idle();
        assertTrue(AppHost.current(activity) instanceof SelectRestaurantFragment);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void restaurantMissingARequiredKeyIsDroppedAlone() throws Exception {
        JsonArray rests = restaurants();
        // Without "phone" the first restaurant fails to parse and is left out, while the second,
        // Old Town Pasta, is still returned.
        rests.get(0).getAsJsonObject().remove("phone");
        List<RestaurantBean> parsed = parse(rests.toString());
        assertEquals(1, parsed.size());
        assertEquals("Old Town Pasta", parsed.get(0).getName());
    }

    @Test
    public void updateReplyWithoutForceFlagStillOffersTheUpdate() {
        // The reply holds only needUpdate, so the force flag reads as false.
        NeedUpdateResponse reply = (NeedUpdateResponse) new NeedUpdateResponse().build("{\"needUpdate\":true}");
        assertTrue(reply.isNeedUpdate());
        assertFalse(reply.isNeedForceUpdate());
    }

    /** Days are Monday-first; a closing at or before the opening falls on the next day. */
    @Test
    public void openingHoursAsTheHomeScreenReadsThem() throws Exception {
        List<RestaurantBean> parsed = parse(restaurants().toString());
        RestaurantBean grill = parsed.get(0), pasta = parsed.get(1);
        // Harbour Grill opens at 0 and closes at 24 hours today.
        assertEquals(0, grill.getDateByTimeAndType(RestaurantBean.TODAY_TYPE, true, 0));
        assertEquals(24 * HOUR, grill.getDateByTimeAndType(RestaurantBean.TODAY_TYPE, false, 0));
        assertEquals(22 * HOUR, pasta.getDateByTimeAndType(RestaurantBean.TODAY_TYPE, false, 0));
        // Worked: Old Town Pasta closes at 22 hours today, and with a last argument of 4 at 26
        // hours, that is 02:00 on the next day.
        assertEquals(26 * HOUR, pasta.getDateByTimeAndType(RestaurantBean.TODAY_TYPE, false, 4));
        // Index 6 is Sunday, as days start on Monday.
        assertTrue(pasta.getOpenTime()[6].isClosed());
        assertEquals(6, pasta.getOpenTypeIntDay(-1, 0));
    }

    /** A restaurant with its hours and image goes through serialization with its hours. */
    @Test
    public void restaurantIsSerializedWithItsOpeningHours() throws Exception {
        RestaurantBean pasta = parse(restaurants().toString()).get(1);
        // A 1x1 bitmap is set so the object written includes an image.
        pasta.setImage(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(pasta);
        RestaurantBean copy = (RestaurantBean) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The copy read back must still give the 22-hour closing time.
        assertEquals(22 * HOUR, copy.getDateByTimeAndType(RestaurantBean.TODAY_TYPE, false, 0));
    }
}
