/*
 * Walks one newly signed-in user through the settings screen: the terms page and back, the
 * feedback mail chooser, the toast shown when no app can take the mail, and logout. Between
 * feedback and logout it goes back to the restaurant home and waits until the test server holds
 * the user's device token. That way, logout can be seen to remove the token again.
 */
package com.jalnetro.jalnetro;

import static com.jalnetro.jalnetro.AppHost.root;
import static com.jalnetro.jalnetro.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.MySettingsFragment;
import com.jalnetro.jalnetro.fragment.RestaurantMainMenuFragment;
import com.jalnetro.jalnetro.fragment.TermsAndConditionsFragment;
import com.jalnetro.jalnetro.other.ProfileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings (screen 8): terms, feedback mail and logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void termsFeedbackAndLogoutDroppingTheDeviceToken() {
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, "Harbour Grill");
        View root = root(activity);
        // Signs in a new user and opens settings, keeping the email for the server token lookups
        // below.
        String email = AppHost.openSettingsAsFreshUser(activity);

        root.findViewById(R.id.my_settings_terms_and_conditions).performClick();
        AppHost.waitForScreen(activity, TermsAndConditionsFragment.class);
        root.findViewById(R.id.terms_ok_btn).performClick();
        AppHost.waitForScreen(activity, MySettingsFragment.class);

        root.findViewById(R.id.my_settings_send_us_feedback).performClick();
        // The feedback button starts a chooser that wraps a send intent of type message/rfc822.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // Nothing can take it: a toast instead of a crash.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, starting an activity that nothing resolves fails, and the app
        // shows this toast instead of crashing.
        root.findViewById(R.id.my_settings_send_us_feedback).performClick();
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast());
        // Turned back off so that later activity starts in this test are not refused.
        shadowOf(activity.getApplication()).checkActivities(false);

        // The menu screen hands the push token to the server once a user is logged in.
        activity.onBackPressed();
        // Polls until the server holds a token for this email, because the token does not arrive
        // at once.
        waitFor(() -> !AppHost.server().deviceTokens(email).isEmpty());
        root.findViewById(R.id.restaurant_my_settings).performClick();
        AppHost.waitForScreen(activity, MySettingsFragment.class);

        root.findViewById(R.id.my_settings_log_out).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the logout dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitForScreen(activity, RestaurantMainMenuFragment.class);
        // After logout the token is gone from the server, and the profile holds the literal string
        // "null" as its token, an empty email and no saved card.
        assertTrue(AppHost.server().deviceTokens(email).isEmpty());
        assertEquals("null", ProfileUtils.getProfileIWaiterToken(activity));
        assertEquals("", ProfileUtils.getProfileEmail(activity));
        assertFalse(ProfileUtils.isCardSaved(activity));
    }
}
