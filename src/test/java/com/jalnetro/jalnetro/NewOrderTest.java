/*
 * Tests the order overview and checkout: changing quantities and the kitchen comment, the delivery
 * charge counted once as quantities change, repricing one row's discount, and the phone-and-name
 * dialog before payment. Each test builds an order through AppHost helpers, then clicks the
 * overview's plus and minus buttons and reads totals through text, which takes a view by id from
 * the activity. The sums below use the prices the overview shows: Cola DKK 20.00 and Water DKK
 * 15.00.
 */
package com.jalnetro.jalnetro;

import static com.jalnetro.jalnetro.AppHost.dishRowStarting;
import static com.jalnetro.jalnetro.AppHost.findAll;
import static com.jalnetro.jalnetro.AppHost.root;
import static com.jalnetro.jalnetro.AppHost.waitFor;
import static com.jalnetro.jalnetro.AppHost.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.CustomizeOrderFragment;
import com.jalnetro.jalnetro.fragment.DeliveryAddressFragment;
import com.jalnetro.jalnetro.fragment.DeliveryTakeawayFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.fragment.SelectPaymentMethodFragment;
import com.jalnetro.jalnetro.other.ProfileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The order overview and checkout (6): quantities, the kitchen comment (7), the hidden table row,
 * and the total with delivery after a change of quantity.
 */
@RunWith(RobolectricTestRunner.class)
public class NewOrderTest {

    @Test
    public void quantitiesAndCommentChangeTheOverview() {
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, "Harbour Grill");
        AppHost.orderToOverview(activity, "Cola", "Water");
        // Cola 20 + Water 15 = 35.
        assertEquals("DKK 35.00", text(activity, R.id.new_order_total_sum_tv));
        // R.bool.is_table_need is false
        assertTrue(AppHost.findAll(root(activity), R.id.new_order_table_ll).isEmpty());

        View cola = dishRowStarting(activity, "Cola");
        cola.findViewById(R.id.menu_item_plus_btn).performClick();
        assertEquals("2x", ((TextView) cola.findViewById(R.id.menu_item_quantity_tv)).getText().toString());
        // A second Cola adds 20: 35 + 20 = 55.
        assertEquals("DKK 55.00", text(activity, R.id.new_order_total_sum_tv));
        dishRowStarting(activity, "Water").findViewById(R.id.menu_item_minus_btn).performClick();
        // Minus on a row with a quantity of one removes the row, so the lookup returns null, and
        // the total drops to two Colas, 40.
        assertNull(dishRowStarting(activity, "Water"));
        assertEquals("DKK 40.00", text(activity, R.id.new_order_total_sum_tv));

        root(activity).findViewById(R.id.new_order_add_comment_tv).performClick();
        waitForScreen(activity, CustomizeOrderFragment.class);
        ((EditText) activity.findViewById(R.id.customize_order_custom_message)).setText("No ice, please");
        root(activity).findViewById(R.id.customize_order_send_message_tv).performClick();
        // Coming back from the comment screen must keep the comment, switch the link to its edit
        // label, and keep the changed quantity and total.
        waitForScreen(activity, NewOrderFragment.class);
        assertEquals("No ice, please", text(activity, R.id.new_order_custom_message));
        assertEquals(activity.getString(R.string.new_order_edit_comment), text(activity, R.id.new_order_add_comment_tv));
        assertEquals("2x", ((TextView) dishRowStarting(activity, "Cola").findViewById(R.id.menu_item_quantity_tv)).getText().toString());
        assertEquals("DKK 40.00", text(activity, R.id.new_order_total_sum_tv));
    }

    @Test
    public void deliveryIsCountedOnceAfterPlusAndMinus() {
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, "Harbour Grill");
        // Three Colas give 60 before delivery.
        String email = AppHost.orderToOverview(activity, "Cola", "Cola", "Cola");
        root(activity).findViewById(R.id.new_order_pay_bill_btn).performClick();
        waitForScreen(activity, DeliveryTakeawayFragment.class);
        // Choosing delivery here leads to the address screen after the pay button.
        root(activity).findViewById(R.id.delivery_iv).performClick();
        root(activity).findViewById(R.id.pay_btn).performClick();
        waitForScreen(activity, DeliveryAddressFragment.class);
        ((EditText) activity.findViewById(R.id.delivery_address_telephone_et)).setText("87654321");
        ((EditText) activity.findViewById(R.id.delivery_address_address_et)).setText("Quay 5");
        Spinner postcodes = (Spinner) activity.findViewById(R.id.delivery_address_postcode_spinner);
        // The postcode list's second entry shows the postcode with its delivery charge.
        assertEquals("8200 - DKK 35.00", postcodes.getAdapter().getItem(1).toString());
        postcodes.setSelection(1);
        root(activity).findViewById(R.id.delivery_address_validate_tv).performClick();
        waitForScreen(activity, NewOrderFragment.class);
        // the new postcode went with the profile update
        assertEquals("8200", AppHost.server().user(email).postcode);

        // 60 + 35 delivery
        assertEquals("DKK 35.00", text(activity, R.id.new_order_delivery_price_tv));
        assertEquals("DKK 95.00", text(activity, R.id.new_order_total_sum_tv));
        dishRowStarting(activity, "Cola").findViewById(R.id.menu_item_plus_btn).performClick();
        // Plus adds only the Cola, 95 + 20 = 115; the delivery charge is not added a second time.
        assertEquals("DKK 115.00", text(activity, R.id.new_order_total_sum_tv));
        dishRowStarting(activity, "Cola").findViewById(R.id.menu_item_minus_btn).performClick();
        assertEquals("DKK 95.00", text(activity, R.id.new_order_total_sum_tv));

        root(activity).findViewById(R.id.new_order_pay_bill_btn).performClick();
        waitForScreen(activity, SelectPaymentMethodFragment.class);
        // The payment screen shows the same total, delivery included.
        assertEquals("DKK 95.00", text(activity, R.id.select_payment_total_sum_tv));
    }

    @Test
    public void plusOnOneRowOfADishRepricesThatRowsDiscount() {
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, "Harbour Grill");
        AppHost.openMenu(activity);
        // Margherita Regular + Olives, then Margherita Family: two rows of one dish.
        for (int[] pick : new int[][] {{1, 2}, {0, 1}}) {
            dishRowStarting(activity, "Margherita").findViewById(R.id.menu_item_plus_btn).performClick();
            waitFor(() -> findAll(root(activity), R.id.addons_row_spinner).size() == 2);
            ((Spinner) findAll(root(activity), R.id.addons_row_spinner).get(pick[0])).setSelection(pick[1]);
            waitFor(() -> true);
            root(activity).findViewById(R.id.menu_add_addons_btn).performClick();
        }
        root(activity).findViewById(R.id.menu_place_order_btn).performClick();
        AppHost.signUpFreshUser(activity);
        waitForScreen(activity, NewOrderFragment.class);

        // The Regular row is found by its second name line, because both rows start with
        // Margherita.
        View olives = dishRowStarting(activity, "Margherita\n   Regular");
        // Plus here raises only this row to two, so its discount is worked out again from the
        // row's doubled total.
        olives.findViewById(R.id.menu_item_plus_btn).performClick();
        // 2 x DKK 78.00, less 10 %
        assertEquals("- DKK 15.60", ((TextView) olives.findViewById(R.id.menu_item_discount_price_tv)).getText().toString());
    }

    /** With no phone and no name in the profile, a phone alone does not close the dialog. */
    @Test
    public void phoneAloneDoesNotCloseTheDialogAskingForPhoneAndName() {
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, "Harbour Grill");
        // orderToCheckout returns the e-mail, which is used later to read the server's record of
        // the user.
        String email = AppHost.orderToCheckout(activity, "Cola");
        // a profile saved with the name left empty
        ProfileUtils.saveProfileName(activity, "");
        // With neither phone nor name in the profile, the pay button opens a dialog asking for
        // both instead of going on.
        root(activity).findViewById(R.id.new_order_pay_bill_btn).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view holds a layout whose first child is the phone field.
        ViewGroup fields = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("12345678");
        shadowOf(Looper.getMainLooper()).idle(); // its OK button is wired up in onShow
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With only the phone filled, the dialog stays open, the profile phone still reads null,
        // and the server keeps the name from sign-up.
        assertTrue(dialog.isShowing());
        assertEquals("null", ProfileUtils.getProfilePhone(activity));
        assertEquals("Tess Tester", AppHost.server().user(email).name);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
