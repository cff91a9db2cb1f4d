/*
 * Feeds hand-written JSON to the reply parsers for order history, favourites, postcodes and user
 * info, and checks what each one keeps. order builds one order object from fixed fields plus the
 * caller's extra text, and COLA is a complete category with one item and one addon. Entries with a
 * missing field, or with null where a value is needed, are dropped one at a time while the rest
 * survive. An object sent where a list is expected yields an empty or null result without setting
 * an error.
 */
package com.jalnetro.jalnetro.response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.OrderBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.other.IWaiterApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * How the replies behind order history, favourites and the profile are read: a bad entry is
 * dropped alone, and a reply of the other JSON shape is ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRepliesTest {

    /**
     * extra must begin with a comma, because it is appended straight after the paidBy field.
     */
    private static String order(int id, String extra) {
        return "{\"orderId\":" + id + ",\"creationDate\":\"2024-01-05T10:20:30Z\",\"pickupTime\":\"12:30\","
                + "\"isDelivery\":true,\"isTakeaway\":false,\"isCanceled\":false,\"customizeOrder\":\"\","
                + "\"restaurantId\":101,\"deliveryAmount\":25,\"paidBy\":null" + extra + "}";
    }

    /**
     * A category whose item carries both qty and addons, so it survives parsing.
     */
    private static final String COLA = "{\"id\":13,\"title\":\"Drinks\",\"items\":[{\"id\":1301,\"title\":\"Cola\","
            + "\"price\":20,\"qty\":2,\"addons\":[{\"id\":7,\"title\":\"Ice\",\"price\":1}]}]}";

    @Test
    public void orderHistoryDropsABadOrderOrCategoryAndIgnoresAnObject() {
        RestaurantBean restaurant = new RestaurantBean();
        // The history reply reads the current restaurant's free delivery amount. Order 2's total
        // of 400 exceeds 300, so its delivery amount reads 0, while order 1's total of 100 keeps
        // its 25.
        restaurant.setFreeDeliveryAmount(300);
        IWaiterApplication app = (IWaiterApplication) RuntimeEnvironment.getApplication();
        app.setRestaurantBean(restaurant);
        GetVisitorOrdersResponse reply = (GetVisitorOrdersResponse) new GetVisitorOrdersResponse(app).build("["
                + order(1, ",\"totalAmount\":100,\"categories\":[" + COLA + ",{\"id\":11,\"title\":\"Pizza\",\"items\":"
                + "[{\"id\":1101,\"title\":\"Margherita\",\"price\":70,\"qty\":1}]}]") // no addons: category dropped
                + "," + order(2, ",\"totalAmount\":400,\"refund\":5,\"categories\":[]") // free delivery
                + "," + order(3, ",\"totalAmount\":100,\"refund\":null,\"categories\":[]") // dropped
                + "," + order(4, ",\"categories\":[]") + "]"); // no total: dropped
        List<OrderBean> orders = reply.getOrdersList();
        // Orders 3 and 4 are dropped, the first for a null refund and the second for a missing
        // total.
        assertEquals(2, orders.size());
        OrderBean first = orders.get(0);
        assertEquals(1, first.getOrderId());
        // A null paidBy reads as payment type 0, and an empty customizeOrder reads as false.
        assertEquals(0, first.getPaymentType());
        assertFalse(first.isCustomizeOrder());
        assertEquals(25, first.getDeliveryAmount(), 0);
        // A missing refund reads as 0.
        assertEquals(0, first.getRefund(), 0);
        // Only Drinks is left from order 1, because the Pizza item has no addons.
        assertEquals(1, first.getCategories().size());
        MenuItemBean cola = first.getCategories().get(0).getMenuItems().get(0);
        assertEquals(2, cola.getQuantity());
        // Addon ids from the reply are read into the item's first addons.
        assertEquals(7, (int) cola.getFirstAddons().get(0).getRestaurantMenuAddonItemId());
        assertEquals(0, orders.get(1).getDeliveryAmount(), 0);
        assertEquals(5, orders.get(1).getRefund(), 0);

        GetVisitorOrdersResponse refused = (GetVisitorOrdersResponse) new GetVisitorOrdersResponse(app)
                .build("{\"result\":false,\"error\":\"Unauthorized\"}");
        // An object instead of a list leaves the list empty and does not set the error flag.
        assertTrue(refused.getOrdersList().isEmpty());
        assertFalse(refused.hasError());
    }

    @Test
    public void favouritesDropABadCategoryAndIgnoreAnObject() {
        GetFavoritesResponse reply = (GetFavoritesResponse) new GetFavoritesResponse(101).build("["
                + "{\"restaurantMenuCategoryId\":12,\"title\":\"Salads\",\"discount\":0,\"orderBy\":2,\"restaurantMenuItems\":["
                + "{\"restaurantMenuItemId\":1201,\"title\":\"Greek salad\",\"description\":null,\"price\":65,\"orderBy\":1,"
                + "\"restaurantMenuCategoryId\":12,\"favoriteAddons\":[5032]}]},"
                + "{\"restaurantMenuCategoryId\":13,\"title\":\"Drinks\",\"discount\":0,\"orderBy\":3,\"restaurantMenuItems\":["
                + "{\"restaurantMenuItemId\":1301,\"title\":\"Cola\",\"price\":20,\"orderBy\":1,"
                + "\"restaurantMenuCategoryId\":13,\"favoriteAddons\":[]}]}]"); // no description: dropped
        // Drinks is dropped because its item has no description field, so only Salads is kept.
        assertEquals(1, reply.getMyFavouritesDishesList().size());
        MenuItemBean salad = reply.getMyFavouritesDishesList().get(0).getMenuItems().get(0);
        // A null description becomes an empty string.
        assertEquals("", salad.getDescription());
        // The ids in favoriteAddons become the item's first addons.
        assertEquals(5032, (int) salad.getFirstAddons().get(0).getRestaurantMenuAddonItemId());

        GetFavoritesResponse refused = (GetFavoritesResponse) new GetFavoritesResponse(101)
                .build("{\"result\":false,\"error\":\"Unknown restaurant\"}");
        assertTrue(refused.getMyFavouritesDishesList().isEmpty());
        assertFalse(refused.hasError());
    }

    @Test
    public void postcodesAndUserInfoResults() {
        // Postcodes given as a string or as a number both come back as strings.
        assertArrayEquals(new String[] {"8000", "8200"},
                ((GetRestaurantZipCodesByIdResponse) new GetRestaurantZipCodesByIdResponse().build("[\"8000\",8200]")).getZipCodes());
        // An object reply leaves the postcodes null rather than empty.
        assertNull(((GetRestaurantZipCodesByIdResponse) new GetRestaurantZipCodesByIdResponse()
                .build("{\"result\":false,\"error\":\"Unknown restaurant\"}")).getZipCodes());

        UpdateUserInfoResponse ok = (UpdateUserInfoResponse) new UpdateUserInfoResponse().build("{\"result\":true}");
        assertTrue(ok.isResultIsOK());
        assertFalse(ok.hasError());
        UpdateUserInfoResponse refused = (UpdateUserInfoResponse) new UpdateUserInfoResponse()
                .build("{\"result\":false,\"error\":\"Unauthorized\"}");
        assertFalse(refused.isResultIsOK());
        // A false result is not OK and keeps the server's error text.
        assertEquals("Unauthorized", refused.getErrorString());
        // A list sent where an object is expected is also not OK.
        assertFalse(((UpdateUserInfoResponse) new UpdateUserInfoResponse().build("[true]")).isResultIsOK());
    }
}
