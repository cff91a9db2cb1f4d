/*
 * Drives the card screen end to end and checks how the three card reply types parse.
 * addAndRemoveCard signs a fresh user up through the main menu's card tile. It then tries entries
 * that must each be refused at a field, saves a good card, reopens the screen from settings and
 * removes the card. After each stage it compares the user record the server keeps for that e-mail
 * with the card state stored in the app's profile. cardReplyParsing feeds JSON strings straight
 * into each response's build method.
 */
package com.jalnetro.jalnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.AddCreditCardFragment;
import com.jalnetro.jalnetro.fragment.MySettingsFragment;
import com.jalnetro.jalnetro.fragment.RestaurantMainMenuFragment;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.response.GetCreditCardResponse;
import com.jalnetro.jalnetro.response.RemoveCreditCardResponse;
import com.jalnetro.jalnetro.response.UpdateCreditCardResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Adding and removing a credit card on screen 9, and the parsing of the card replies.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditCardTest {

    /**
     * From the main menu's card tile (no card yet): the login, then screen 9. Empty and short
     * fields are refused at the field; a good card is saved and the app goes back to the main
     * menu. Settings' "My credit card" shows it, and Remove, confirmed, deletes it.
     */
    @Test
    public void addAndRemoveCard() {
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, "Harbour Grill");
        View root = AppHost.root(activity);
        // With no user signed in, this tile leads to the login screen first and then to screen 9.
        root.findViewById(R.id.restaurant_my_favorites).performClick();
        String email = AppHost.signUpFreshUser(activity);
        AppHost.waitForScreen(activity, AddCreditCardFragment.class);
        // No card is saved yet, so the saved-card line stays hidden.
        assertFalse(root.findViewById(R.id.add_card_saved_card_tv).isShown());

        EditText number = root.findViewById(R.id.add_card_number_et);
        EditText expDate = root.findViewById(R.id.add_card_exp_date_et);
        EditText cvv = root.findViewById(R.id.add_card_cvv_et);
        View save = root.findViewById(R.id.add_card_save_btn);
        // Each tap fills the field refused before and expects the next one to be refused: the
        // empty number, then the short date "12/3", then the two-digit CVV.
        save.performClick();
        assertNotNull(number.getError());
        number.setText("4111 1111 1111 1111");
        expDate.setText("12/3");
        save.performClick();
        assertNotNull(expDate.getError());
        expDate.setText("12/30");
        cvv.setText("12");
        save.performClick();
        assertNotNull(cvv.getError());
        // None of the refused saves reached the server, so the user's record still holds no masked
        // card.
        assertNull(AppHost.server().user(email).maskedCard);

        cvv.setText("123");
        save.performClick();
        AppHost.waitForScreen(activity, RestaurantMainMenuFragment.class);
        // Only the last four digits survive: "4111 1111 1111 1111" is kept as "**** **** ****
        // 1111", both on the server and in the app's profile.
        assertEquals("**** **** **** 1111", AppHost.server().user(email).maskedCard);
        assertEquals("**** **** **** 1111", ProfileUtils.getProfileIWaiterCCNumber(activity));

        root.findViewById(R.id.restaurant_my_settings).performClick();
        AppHost.waitForScreen(activity, MySettingsFragment.class);
        root.findViewById(R.id.my_settings_my_credit_cards).performClick();
        AppHost.waitForScreen(activity, AddCreditCardFragment.class);
        TextView saved = root.findViewById(R.id.add_card_saved_card_tv);
        assertTrue(saved.isShown());
        assertTrue(saved.getText().toString().contains("**** **** **** 1111"));

        root.findViewById(R.id.add_card_remove_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The card is removed only after the confirmation dialog's positive button is tapped.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The removal reply arrives on another thread, so the test waits until it hides the
        // saved-card line.
        AppHost.waitFor(() -> !saved.isShown());
        assertNull(AppHost.server().user(email).maskedCard);
        assertFalse(ProfileUtils.isCardSaved(activity));
    }

    @Test
    public void cardReplyParsing() {
        // An empty error string together with the card fields counts as a card found.
        GetCreditCardResponse found = (GetCreditCardResponse) new GetCreditCardResponse()
                .build("{\"error\":\"\",\"maskedNumber\":\"**** **** **** 4242\",\"expDate\":\"01/29\"}");
        assertTrue(found.isCardFound());
        assertEquals("**** **** **** 4242", found.getCreditCard().getMaskedCard());
        // A false result with the "No credit card was found" error means no card.
        GetCreditCardResponse none = (GetCreditCardResponse) new GetCreditCardResponse()
                .build("{\"result\":false,\"error\":\"No credit card was found\"}");
        assertFalse(none.isCardFound());
        // any other error carries no card fields, so nothing is found either
        GetCreditCardResponse other = (GetCreditCardResponse) new GetCreditCardResponse()
                .build("{\"result\":false,\"error\":\"Unauthorized\"}");
        assertFalse(other.isCardFound());

        UpdateCreditCardResponse updated = (UpdateCreditCardResponse) new UpdateCreditCardResponse()
                .build("{\"result\":true}");
        // A true result with no error key is OK and reports no error.
        assertTrue(updated.isResultIsOK());
        assertFalse(updated.hasError());
        UpdateCreditCardResponse invalid = (UpdateCreditCardResponse) new UpdateCreditCardResponse()
                .build("{\"result\":false,\"error\":\"Invalid CVV\"}");
        // On a false result the error text comes back unchanged from getErrorString.
        assertFalse(invalid.isResultIsOK());
        assertEquals("Invalid CVV", invalid.getErrorString());

        RemoveCreditCardResponse removed = (RemoveCreditCardResponse) new RemoveCreditCardResponse()
                .build("{\"result\":true}");
        assertTrue(removed.isResultIsOK());
        RemoveCreditCardResponse noCard = (RemoveCreditCardResponse) new RemoveCreditCardResponse()
                .build("{\"result\":false,\"error\":\"No credit card was found\"}");
        assertFalse(noCard.isResultIsOK());
        assertEquals("No credit card was found", noCard.getErrorString());
    }
}
