/*
 * Exercises the menu screen against the test server's restaurant data: dish prices, the addons
 * panel whose spinners offer sizes and extras, and how those picks are priced and discounted in
 * the order overview. One test opens the menu with no restaurant chosen. Another serves changed
 * menu data through its own OrderingServer to cover an addon group with no items. The private
 * helpers read the panel's spinners and a dish row's name and price columns.
 */
package com.jalnetro.jalnetro;

import static com.jalnetro.jalnetro.AppHost.dishRowStarting;
import static com.jalnetro.jalnetro.AppHost.findAll;
import static com.jalnetro.jalnetro.AppHost.root;
import static com.jalnetro.jalnetro.AppHost.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.RestaurantMainMenuFragment;
import com.jalnetro.jalnetro.fragment.SelectDishesFragment;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.server.OrderingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The menu (2): dish prices, the addons panel with a size and an extra, and what the picks cost
 * in the overview, with the category discount.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void dishesWithSizeAndExtrasAreShownAndPricedInTheOverview() {
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, "Harbour Grill");
        AppHost.openMenu(activity);
        // A sized dish shows its first level's price.
        assertEquals("DKK 70.00", priceOf(dishRowStarting(activity, "Margherita")));

        // Pizza: the Family size reprices the extras to that level.
        dishRowStarting(activity, "Margherita").findViewById(R.id.menu_item_plus_btn).performClick();
        waitFor(() -> spinners(activity).size() == 2);
        // The size spinner lists the Family level at its full price, while the extras spinner
        // lists surcharges.
        assertEquals("Family  DKK 120.00", spinners(activity).get(0).getAdapter().getItem(1));
        assertEquals("Cheese  + DKK 10.00", spinners(activity).get(1).getAdapter().getItem(1));
        spinners(activity).get(0).setSelection(1);
        // Choosing Family reprices the extra from 10 to 15, so the test waits until the rebuilt
        // extras spinner shows the new price before it selects that entry.
        waitFor(() -> spinners(activity).size() == 2
                && "Cheese  + DKK 15.00".equals(spinners(activity).get(1).getAdapter().getItem(1)));
        spinners(activity).get(1).setSelection(1);
        waitFor(() -> true);
        root(activity).findViewById(R.id.menu_add_addons_btn).performClick();
        // Adding hides the panel and counts one of the dish in its menu row.
        assertEquals(View.GONE, activity.findViewById(R.id.select_dishes_addons_lt).getVisibility());
        assertEquals("1x", ((TextView) dishRowStarting(activity, "Margherita")
                .findViewById(R.id.menu_item_quantity_tv)).getText().toString());

        // Salad: its own dressing group, starting on "no addon".
        dishRowStarting(activity, "Greek salad").findViewById(R.id.menu_item_plus_btn).performClick();
        waitFor(() -> spinners(activity).size() == 1);
        assertEquals("Yoghurt  + DKK 5.00", spinners(activity).get(0).getAdapter().getItem(2));
        spinners(activity).get(0).setSelection(2);
        waitFor(() -> true);
        root(activity).findViewById(R.id.menu_add_addons_btn).performClick();
        // A drink has no addons and is added at once.
        dishRowStarting(activity, "Cola").findViewById(R.id.menu_item_plus_btn).performClick();

        root(activity).findViewById(R.id.menu_place_order_btn).performClick();
        // Placing the order needs a login, so a fresh account is signed up and the overview
        // follows.
        AppHost.signUpFreshUser(activity);
        AppHost.waitForScreen(activity, com.jalnetro.jalnetro.fragment.NewOrderFragment.class);
        View pizza = dishRowStarting(activity, "Margherita");
        assertEquals("Margherita\n   Family\n+ Cheese", nameOf(pizza));
        // The first price line is the row total and the lines after it are the size and the extra:
        // 120 + 15 = 135.
        assertEquals("DKK 135.00\nDKK 120.00\nDKK 15.00", priceOf(pizza));
        // The category discount is 10 % of the row total: 135 × 0.10 = 13.50.
        assertEquals("- DKK 13.50", ((TextView) pizza.findViewById(R.id.menu_item_discount_price_tv)).getText().toString());
        assertEquals("DKK 70.00\nDKK 5.00", priceOf(dishRowStarting(activity, "Greek salad")));
        // 135 less 10 % + 70 + 20
        assertEquals("DKK 211.50", ((TextView) activity.findViewById(R.id.new_order_total_sum_tv)).getText().toString());
    }

    /** The menu asked for before a restaurant is chosen shows nothing, and back leads to the home. */
    @Test
    public void menuWithoutRestaurantResumesAndBackLeadsToHome() {
        MainActivity activity = AppHost.startApp();
        // The menu fragment is shown straight after start, skipping the choice of a restaurant; it
        // must still appear, and back must lead to the restaurant menu.
        activity.showFragment(FragmentOptions.ID_SELECT_MENU_FRAGMENT);
        AppHost.waitForScreen(activity, SelectDishesFragment.class);
        activity.onBackPressed();
        AppHost.waitForScreen(activity, RestaurantMainMenuFragment.class);
    }

    /** A dish whose own addon groups end with one that has no options still opens the addons panel. */
    @Test
    public void dishWithAnEmptyLastAddonGroupOpensThePanel() throws Exception {
        // The callback edits the served data: it takes the salad, the first item of the second
        // menu category of restaurant 101, and appends a Bread group with an empty item list as
        // the last addon group.
        OrderingServer server = AppHost.serve(0, data -> {
            JsonObject salad = AppHost.restaurant(data, 101).getAsJsonArray("menu").get(1).getAsJsonObject()
                    .getAsJsonArray("restaurantMenuItems").get(0).getAsJsonObject();
            JsonObject bread = new JsonObject();
            bread.addProperty("restaurantMenuAddonId", 504);
            bread.addProperty("title", "Bread");
            bread.addProperty("isPriceLevelOne", false);
            bread.addProperty("orderBy", 2);
            bread.add("restaurantMenuAddonItems", new JsonArray());
            salad.getAsJsonArray("restaurantMenuAddons").add(bread);
        });
        // try/finally stops this separate server even when an assertion fails, so it does not
        // outlive the test.
        try {
            MainActivity activity = AppHost.launchApp(server.baseUrl());
            // The restaurant list must load from the new base URL before a restaurant can be
            // opened.
            waitFor(() -> !findAll(root(activity), R.id.restaurants_list_row_title_tv).isEmpty());
            AppHost.openRestaurant(activity, "Harbour Grill");
            AppHost.openMenu(activity);
            dishRowStarting(activity, "Greek salad").findViewById(R.id.menu_item_plus_btn).performClick();
            waitFor(() -> true);
            // The panel must open even though the last group has nothing to choose.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.select_dishes_addons_lt).getVisibility());
        } finally {
            server.stop();
        }
    }

    /** The addon groups' spinners of the open panel, in group order. */
    @SuppressWarnings("unchecked")
    private static List<Spinner> spinners(MainActivity activity) {
        // Casting through List<?> lets the found list be typed as spinners without copying it; a
        // view under that id that was not a Spinner would fail only when read.
        return (List<Spinner>) (List<?>) findAll(root(activity), R.id.addons_row_spinner);
    }

    private static String nameOf(View row) {
        return ((TextView) row.findViewById(R.id.menu_item_tv)).getText().toString();
    }

    /**
     * For a dish with addons the price column holds several lines joined by newlines.
     */
    private static String priceOf(View row) {
        return ((TextView) row.findViewById(R.id.menu_item_price_tv)).getText().toString();
    }
}
