/*
 * Checks the rules the ordering screens rely on, with beans built from the server's data file
 * through the same response parsers the app uses. A dish with a size and an extra is priced and
 * counted per set of addons, including a 10 % category discount and removal by the menu's minus.
 * The delivery fee is checked below and at the free-delivery amount, as are the earliest and
 * latest pick-up and delivery times. Util's price and time conversions are checked with worked
 * values. Each test reads the file afresh, so changes made to one restaurant's JSON stay in that
 * test.
 */
package com.jalnetro.jalnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalnetro.jalnetro.beans.MenuAddonBean.MenuAddonItem;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.GetAllRestaurantsResponse;
import com.jalnetro.jalnetro.response.GetMenuResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The rules the order jobs rest on: quantities and prices of a dish with a size and an extra,
 * the delivery fee and free delivery, the time rules of a restaurant and Util's helpers. Beans are
 * built as the app builds them, from the server's data through the response parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {
    /**
     * Times are milliseconds since midnight; DAY is 86,400,000, which still fits an int.
     */
    private static final int MINUTE = 60 * 1000;
    private static final int DAY = 24 * 60 * MINUTE;

    @Test
    public void dishQuantitiesAndPricesWithASizeAndAnExtra() throws Exception {
        GetMenuResponse menu = new GetMenuResponse();
        menu.parse(harbour().getJSONArray("menu"));
        MenuCategoryBean pizza = menu.getmMenuCategories().get(0);
        MenuItemBean margherita = pizza.getMenuItems().get(0);
        // Item 1 of addon group 0 is the Family size and item 0 of group 1 is Cheese; the prices
        // below rely on this order in the data file.
        MenuAddonItem family = pizza.getMenuAddonBeans().get(0).getMenuAddonItems().get(1);
        MenuAddonItem cheese = pizza.getMenuAddonBeans().get(1).getMenuAddonItems().get(0);
        // As the addons panel prices them for the Family level (1).
        family.setPrice((float) margherita.getPrice(1));
        cheese.setPrice(cheese.getPrice(1));
        List<MenuAddonItem> familyCheese = Arrays.asList(family, cheese);

        // A size replaces the dish's price; an extra alone adds to it.
        assertEquals(13500f, margherita.getPriceWithAddonWithoutDiscountCents(familyCheese), 0);
        assertEquals(8500f, margherita.getPriceWithAddonWithoutDiscountCents(Arrays.asList(cheese)), 0);
        assertEquals(7000f, margherita.getPriceWithAddonWithoutDiscountCents(null), 0);

        // Two with Family and Cheese and one plain make three in all, counted per set of addons.
        margherita.addItemWithAddon(2, familyCheese);
        margherita.addItemWithAddon(1, null);
        assertEquals(3, margherita.getQuantity());
        assertEquals(2, margherita.getQuantityForOrderedAddons(familyCheese));
        assertEquals(1, margherita.getQuantityForOrderedAddons(null));
        // (2 * 135 + 70) less 10 %
        assertEquals(30600f, margherita.getTotalPriceCents(pizza.getDiscount()), 0.01);

        // Repricing the shared menu addons later changes neither the ordered set nor its price.
        cheese.setPrice(cheese.getPrice(0));
        assertEquals(2, margherita.getQuantityForOrderedAddons(Arrays.asList(family, cheese)));
        assertEquals(30600f, margherita.getTotalPriceCents(10), 0.01);

        // The menu's minus takes the plain dish first, then the last set added.
        margherita.decreaseItemQuantity(null);
        assertEquals(0, margherita.getQuantityForOrderedAddons(null));
        margherita.decreaseItemQuantity(null);
        assertEquals(1, margherita.getQuantityForOrderedAddons(familyCheese));
        // Removing the last one leaves the dish unordered with a total of 0.
        margherita.decreaseItemQuantity(familyCheese);
        assertFalse(margherita.isOrdered());
        assertEquals(0f, margherita.getTotalPriceCents(10), 0);
    }

    @Test
    public void deliveryFeeIsAddedOnceBelowTheFreeDeliveryAmount() throws Exception {
        // The restaurant is set first so the fee rules read its data; setDeliveryPrice(35) is what
        // the total adds, while getDeliveryFee is expected to give 25.
        IWaiterApplication app = IWaiterApplication.getInstance();
        app.setRestaurantBean(restaurant(harbour()));
        app.setDeliveryPrice(35);
        app.setWantDelivery(true);
        // Worked: 299.50 is below the free-delivery amount, so 299.50 + 35 = 334.50.
        app.setTotalOrderSum(299.5);
        assertEquals(334.5, app.getTotalOrderSumWithFees(), 1e-9);
        assertEquals(25, app.getDeliveryFee(), 1e-9);
        // Free from 300 on.
        app.setTotalOrderSum(300);
        assertEquals(300, app.getTotalOrderSumWithFees(), 1e-9);
        assertEquals(0, app.getDeliveryFee(), 1e-9);
        // Takeaway pays no fee.
        app.setWantDelivery(false);
        app.setTotalOrderSum(60);
        assertEquals(60, app.getTotalOrderSumWithFees(), 1e-9);
    }

    @Test
    public void pickUpAndDeliveryTimeRules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The app's clock is set to the real time so that nowMillis below and the rules' "now"
        // agree.
        AppHost.setClockToNow();
        RestaurantBean allDay = restaurant(harbour());
        Calendar now = Calendar.getInstance();
        // Now as milliseconds since midnight, with seconds dropped.
        int nowMillis = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) * MINUTE;

        // Open all day with no preparation time: now is the earliest time, midnight the latest.
        assertNull(allDay.isPickTimeValid(nowMillis, false, true, context, 0));
        assertEquals(context.getString(R.string.new_order_dialog_pickuptime_min_time_err),
                allDay.isPickTimeValid(nowMillis, false, true, context, -MINUTE));
        // Midnight at the end of the day (DAY) is the latest valid time; one minute past it gets
        // the opening-hours message, which shows all-day hours as 00:00 to 00:00.
        assertNull(allDay.isPickTimeValid(DAY, false, true, context, 0));
        assertEquals("The restaurant is open today from 00:00 to 00:00. Please choose a time within opening hours.",
                allDay.isPickTimeValid(DAY + MINUTE, false, true, context, 0));

        // 20 minutes for takeaway, 45 for delivery, delivering from 00:01 to 23:59.
        JSONObject json = harbour().put("takeAwayTime", 20).put("deliveryTime", 45)
                .put("deliveryTimeFrom", "00:01").put("deliveryTimeTo", "23:59");
        RestaurantBean timed = restaurant(json);
        assertEquals(timed.getMinimumTime(false, true) + 25 * MINUTE, timed.getMinimumTime(true, false));
        // Worked: 23:14 plus 45 minutes is 23:59, the end of delivery, and passes; 23:15 plus 45
        // ends after it and gets the closed message.
        assertNull(timed.isDeliveryTimeValid((23 * 60 + 14) * MINUTE, context));
        assertEquals(context.getString(R.string.new_order_dialog_delivery_close),
                timed.isDeliveryTimeValid((23 * 60 + 15) * MINUTE, context));
        assertEquals(context.getString(R.string.new_order_dialog_delivery_close),
                timed.isPickTimeValid(DAY, true, false, context, 0));
        // With takeaway switched off the message for a late delivery changes to the one that also
        // says takeaway is unavailable.
        timed.setCanTakeaway(false);
        assertEquals(context.getString(R.string.new_order_dialog_delivery_close_and_takeaway_unavailable),
                timed.isDeliveryTimeValid((23 * 60 + 15) * MINUTE, context));
    }

    @Test
    public void utilPriceAndTimeHelpers() {
        // Worked: 19.99f is stored slightly below 19.99 and still gives 1999, and 12.345f gives
        // 1235, so the result is rounded, not cut.
        assertEquals(1999f, Util.doubleToCents(19.99f), 0);
        assertEquals(1235f, Util.doubleToCents(12.345f), 0);
        assertEquals(19.99, Util.centsToDouble(1999), 0);
        // centsToDouble drops the fraction of a cent: 1999.9 gives 19.99.
        assertEquals(19.99, Util.centsToDouble(1999.9), 0);
        assertEquals("121.50", Util.priceInCentsToString(12150));
        assertEquals("5.00", Util.priceToString(5));
        assertEquals("07:05", Util.getFormattedTime(7, 5));
        assertEquals(90 * MINUTE, Util.parseTime("01:30"));
        // A string that is no time parses to 0 instead of failing.
        assertEquals(0, Util.parseTime("later"));
        // Times wrap around the day: a day plus 90 minutes is 01:30, and -30 minutes is 23:30.
        assertEquals("01:30", Util.millisTimeToStr(DAY + 90 * MINUTE));
        assertEquals("23:30", Util.millisTimeToStr(-30 * MINUTE));
        // The literal text "null" counts as an empty profile value.
        assertTrue(Util.isEmptyProfileString("null"));
        assertFalse(Util.isEmptyProfileString("8000"));
    }

    /** Harbour Grill (101) as data.json holds it, with its menu. */
    private static JSONObject harbour() throws Exception {
        // The path is relative to the working directory of the test run; restaurant 0 of family 0
        // is Harbour Grill.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/server/com/jalnetro/server/data.json")), "UTF-8"));
        JSONArray restaurants = data.getJSONArray("families").getJSONObject(0).getJSONArray("restaurants");
        return restaurants.getJSONObject(0);
    }

    private static RestaurantBean restaurant(JSONObject json) {
        // One restaurant is wrapped in an array and run through the app's list parser, so the bean
        // is built exactly as from a server reply.
        GetAllRestaurantsResponse response = new GetAllRestaurantsResponse(RuntimeEnvironment.getApplication().getResources());
        response.parse(new JSONArray().put(json));
        return response.getRestaurants().get(0);
    }
}
