/*
 * Walks an order at Harbour Grill past the overview into the choice of takeaway or delivery, the
 * pick-up time and the delivery address. It checks the dialogs shown and the app-wide flags held
 * by IWaiterApplication. Two tests start through colaToTakeawayOrDelivery, which sets the device
 * clock to real time first because pick-up checks read it. The postcode test orders three Colas
 * and overwrites the saved postcode before it leaves the overview. Assertions compare exact
 * English texts and DKK prices, so they depend on the served data and the app's strings.
 */
package com.jalnetro.jalnetro;

import static com.jalnetro.jalnetro.AppHost.root;
import static com.jalnetro.jalnetro.AppHost.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.DeliveryAddressFragment;
import com.jalnetro.jalnetro.fragment.DeliveryTakeawayFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.fragment.PickUpTimeFragment;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Takeaway or delivery and the pick-up time (19, 12), and the delivery address with its postcode
 * prices (13).
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

    @Test
    public void deliveryBelowMinimumFallsBackToTakeawayAtAChosenTime() {
        MainActivity activity = colaToTakeawayOrDelivery();

        // 20 is below the minimum order of 50 for delivery.
        root(activity).findViewById(R.id.delivery_iv).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The minimum order for delivery is DKK 50.0", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the dialog's button posted before the flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the minimum-order dialog turns the order into takeaway: delivery off, takeaway
        // on.
        assertFalse(IWaiterApplication.getInstance().isWantDelivery());
        assertTrue(IWaiterApplication.getInstance().isWantTakeaway());

        root(activity).findViewById(R.id.delivery_takeaway_fragment_choose_time_linear_layout).performClick();
        waitForScreen(activity, PickUpTimeFragment.class);
        TimePicker picker = (TimePicker) activity.findViewById(R.id.pick_up_time_picker);
        // The picker is set to 0:00, the edge case the comment further down describes.
        picker.setCurrentHour(0);
        picker.setCurrentMinute(0);
        root(activity).findViewById(R.id.pick_up_time_select_tv).performClick();
        waitForScreen(activity, DeliveryTakeawayFragment.class);
        // Midnight is taken as the end of today: valid, and an order for the next day.
        assertEquals("00:00", text(activity, R.id.tv_order_time));
        // Once a fixed time is chosen, the label reads "At" instead of the ASAP text.
        assertEquals("At", text(activity, R.id.tv_label_time_asap));
        assertTrue(IWaiterApplication.getInstance().isNextDayOrder());

        root(activity).findViewById(R.id.pay_btn).performClick();
        waitForScreen(activity, NewOrderFragment.class);
        // The overview carries over the chosen time and the takeaway type.
        assertEquals("00:00", text(activity, R.id.new_order_pickup_time));
        assertEquals("Takeaway", text(activity, R.id.new_order_type_order));
    }

    @Test
    public void postcodesArePricedAndOneNotServedOffersTakeaway() {
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, "Harbour Grill");
        // Three Colas at 20 each make 60, above the delivery minimum of 50, so delivery is not
        // refused this time.
        AppHost.orderToOverview(activity, "Cola", "Cola", "Cola");
        // The profile's postcode is one the restaurant no longer serves.
        ProfileUtils.saveProfilePostcode(activity, "8300");
        root(activity).findViewById(R.id.new_order_pay_bill_btn).performClick();
        waitForScreen(activity, DeliveryTakeawayFragment.class);
        root(activity).findViewById(R.id.delivery_iv).performClick();
        root(activity).findViewById(R.id.pay_btn).performClick();
        waitForScreen(activity, DeliveryAddressFragment.class);

        Spinner postcodes = (Spinner) activity.findViewById(R.id.delivery_address_postcode_spinner);
        // Three entries: the profile's own 8300 first, then each served postcode with its price,
        // written as "code - DKK" with two decimals.
        assertEquals(3, postcodes.getAdapter().getCount());
        // The unserved postcode from the profile is still listed and preselected.
        assertEquals("8300", postcodes.getSelectedItem().toString());
        assertEquals("8000 - DKK 25.00", postcodes.getAdapter().getItem(1).toString());
        assertEquals("8200 - DKK 35.00", postcodes.getAdapter().getItem(2).toString());

        // A served postcode, but no telephone.
        ((EditText) activity.findViewById(R.id.delivery_address_address_et)).setText("Quay 5");
        // Index 1 selects the served postcode 8000.
        postcodes.setSelection(1);
        // Validation is refused here only because the telephone field is still empty.
        root(activity).findViewById(R.id.delivery_address_validate_tv).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please fill in your telephone, address and postcode.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) activity.findViewById(R.id.delivery_address_telephone_et)).setText("87654321");
        // Back to index 0, postcode 8300, now with a telephone, so the fields pass and the
        // postcode check offers takeaway instead.
        postcodes.setSelection(0);
        root(activity).findViewById(R.id.delivery_address_validate_tv).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("We do not deliver to postcode 8300. Do you want to order takeaway instead?",
                shadowOf(dialog).getMessage().toString());
        // Accepting the offer returns to screen 19 with delivery switched off.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForScreen(activity, DeliveryTakeawayFragment.class);
        assertFalse(IWaiterApplication.getInstance().isWantDelivery());
    }

    @Test
    public void asapAfterAChosenTimeShowsTheTimeOfNow() {
        MainActivity activity = colaToTakeawayOrDelivery();

        root(activity).findViewById(R.id.delivery_takeaway_fragment_choose_time_linear_layout).performClick();
        waitForScreen(activity, PickUpTimeFragment.class);
        TimePicker picker = (TimePicker) activity.findViewById(R.id.pick_up_time_picker);
        // Two hours after the hour the picker shows, wrapped into 0 to 23: for example, 22 becomes
        // 0.
        picker.setCurrentHour((picker.getCurrentHour() + 2) % 24);
        root(activity).findViewById(R.id.pick_up_time_select_tv).performClick();
        waitForScreen(activity, DeliveryTakeawayFragment.class);
        assertEquals("At", text(activity, R.id.tv_label_time_asap));

        // Harbour Grill takes no time to prepare: as soon as possible is now.
        View asap = activity.findViewById(R.id.asap_btn);
        // The ASAP control gets a touch down and then a touch up rather than performClick.
        asap.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        asap.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Time now = new Time();
        now.setToNow();
        assertEquals(activity.getString(R.string.delivery_takeaway_fragment_label_asap),
                text(activity, R.id.tv_label_time_asap));
        // With no preparation time, the shown time must equal the current hour and minute in
        // Util's format.
        assertEquals(Util.getFormattedTime(now.hour, now.minute), text(activity, R.id.tv_order_time));
    }

    /** At the real time of day: a Cola at Harbour Grill, on to takeaway or delivery (19). */
    private static MainActivity colaToTakeawayOrDelivery() {
        // The clock must be set before startApp, as AppHost requires.
        AppHost.setClockToNow();
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, "Harbour Grill");
        AppHost.orderToOverview(activity, "Cola");
        root(activity).findViewById(R.id.new_order_pay_bill_btn).performClick();
        waitForScreen(activity, DeliveryTakeawayFragment.class);
        return activity;
    }

    /**
     * Reads the text of the TextView with this id in the activity.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
