/*
 * Drives the app through the test server from AppHost.server(): a past order with one salad and
 * its addon is seeded for a fresh e-mail, the favourites tile is followed through login and card
 * entry, and that favourite is ordered again. Each step waits through AppHost helpers for the
 * screen or rows it needs, because clicks lead to requests whose replies arrive later.
 */
package com.jalnetro.jalnetro;

import static com.jalnetro.jalnetro.AppHost.current;
import static com.jalnetro.jalnetro.AppHost.findAll;
import static com.jalnetro.jalnetro.AppHost.root;
import static com.jalnetro.jalnetro.AppHost.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.AddCreditCardFragment;
import com.jalnetro.jalnetro.fragment.MyFavouritesFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.fragment.RestaurantMainMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Favourites (screen 5), reached by the main menu's third tile once a card is saved, and ordering from them. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Test
    public void favouritesOpenOnceACardIsSavedAndOrderTheDishWithItsAddons() {
        // The nanoTime suffix makes the e-mail new on every run, so the account signed up below
        // cannot already exist and the seeded order is the only one tied to it.
        String email = "fav." + System.nanoTime() + "@example.com";
        // The order is seeded before the login, and the favourites checked below come from it: one
        // Greek salad carrying the Yoghurt addon.
        AppHost.server().addPastOrder(email, OrderHistoryTest.pastOrder("{\"id\":12,\"title\":\"Salads\",\"items\":["
                + "{\"id\":1201,\"title\":\"Greek salad\",\"price\":70,\"qty\":1,\"addons\":["
                + "{\"id\":5032,\"title\":\"Yoghurt\",\"price\":5}]}]}", "null", 1));
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, "Harbour Grill");
        View root = root(activity);
        TextView tile = root.findViewById(R.id.restaurant_my_favorites_tv);
        // Before any card is saved, the tile offers to add one instead of naming the favourites.
        assertEquals("Add credit card", tile.getText().toString());

        // Without a card the tile asks for one (after the login); saving it returns to the menu.
        root.findViewById(R.id.restaurant_my_favorites).performClick();
        AppHost.signUp(activity, email);
        AppHost.waitForScreen(activity, AddCreditCardFragment.class);
        ((EditText) root.findViewById(R.id.add_card_number_et)).setText("4111111111111111");
        ((EditText) root.findViewById(R.id.add_card_exp_date_et)).setText("12/30");
        ((EditText) root.findViewById(R.id.add_card_cvv_et)).setText("123");
        root.findViewById(R.id.add_card_save_btn).performClick();
        // Saving the card returns to the main menu, where the same tile now reads My favourites.
        AppHost.waitForScreen(activity, RestaurantMainMenuFragment.class);
        TextView favouritesTile = root.findViewById(R.id.restaurant_my_favorites_tv);
        assertEquals("My favourites", favouritesTile.getText().toString());

        root.findViewById(R.id.restaurant_my_favorites).performClick();
        // Waiting for a plus button as well as the fragment makes sure the favourite rows have
        // been filled from the reply, not just that the screen is shown.
        waitFor(() -> current(activity) instanceof MyFavouritesFragment
                && !findAll(root, R.id.menu_item_plus_btn).isEmpty());
        assertEquals("Greek salad\n+ Yoghurt", ((TextView) findAll(root, R.id.menu_item_tv).get(0)).getText().toString());
        // The place-order button stays hidden while nothing has been picked.
        assertEquals(View.GONE, root.findViewById(R.id.my_favourites_place_order).getVisibility());

        findAll(root, R.id.menu_item_plus_btn).get(0).performClick();
        root.findViewById(R.id.my_favourites_place_order).performClick();
        AppHost.waitForScreen(activity, NewOrderFragment.class);
        // The overview keeps the addon under the dish name and counts one from the single plus
        // click.
        assertEquals("Greek salad\n+ Yoghurt", ((TextView) findAll(root, R.id.menu_item_tv).get(0)).getText().toString());
        assertEquals("1x", ((TextView) findAll(root, R.id.menu_item_quantity_tv).get(0)).getText().toString());
    }
}
