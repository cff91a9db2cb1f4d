/*
 * Fills in and saves the profile of a freshly signed-up user, opened from the settings of Harbour
 * Grill. Opening the profile waits for the restaurant's postcodes and a dialog about how complete
 * the profile is, which is dismissed before typing. A phone under four characters must be refused
 * with nothing sent; a valid one must save name, address and phone on the server and name, phone
 * and postcode on the device, then return to settings.
 */
package com.jalnetro.jalnetro;

import static com.jalnetro.jalnetro.AppHost.current;
import static com.jalnetro.jalnetro.AppHost.root;
import static com.jalnetro.jalnetro.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.MyProfileFragment;
import com.jalnetro.jalnetro.fragment.MySettingsFragment;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.server.OrderingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Profile (screen 10): name, address, phone and postcode saved on the server and on the device. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void profileIsSavedToTheServerAndLocally() {
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, "Harbour Grill");
        View root = root(activity);
        // The returned e-mail identifies the new user on the server, whose name starts as "Tess
        // Tester".
        String email = AppHost.openSettingsAsFreshUser(activity);
        root.findViewById(R.id.my_settings_my_profile).performClick();

        // Once the restaurant's postcodes arrive: e-mail and name of five fields are filled.
        waitFor(() -> current(activity) instanceof MyProfileFragment && ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Worked: two of the five fields are filled, e-mail and name, which is 40%.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("40%"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AutoCompleteTextView postcode = root.findViewById(R.id.my_profile_postcode_autocomplete);
        // The dropdown offers the two active delivery postcodes, 8000 first.
        assertEquals(2, postcode.getAdapter().getCount()); // the active delivery postcodes
        assertEquals("8000", postcode.getAdapter().getItem(0));

        EditText phone = root.findViewById(R.id.my_profile_phone_et);
        ((EditText) root.findViewById(R.id.my_profile_name_et)).setText("Ann Baker");
        ((EditText) root.findViewById(R.id.my_profile_address_et)).setText("Harbour Street 5");
        // 8200 is typed as text, not picked from the list, and is what is expected to be saved.
        postcode.setText("8200");
        phone.setText("123");
        root.findViewById(R.id.my_profile_ok_btn).performClick();
        // The error on the phone field and the unchanged name on the server show that nothing was
        // sent.
        assertNotNull(phone.getError()); // under 4 characters: nothing is sent
        assertEquals("Tess Tester", AppHost.server().user(email).name);

        phone.setText("12345678");
        root.findViewById(R.id.my_profile_ok_btn).performClick();
        AppHost.waitForScreen(activity, MySettingsFragment.class);
        OrderingServer.User user = AppHost.server().user(email);
        assertEquals("Ann Baker", user.name);
        assertEquals("Harbour Street 5", user.address);
        assertEquals("12345678", user.phone);
        assertEquals("Ann Baker", ProfileUtils.getProfileName(activity));
        assertEquals("12345678", ProfileUtils.getProfilePhone(activity));
        assertEquals("8200", ProfileUtils.getProfilePostcode(activity));
    }
}
