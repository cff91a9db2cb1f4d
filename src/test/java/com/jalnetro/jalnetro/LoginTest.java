/*
 * Checks the login screen reached from the guarded My orders tile: a new account, a refused then
 * accepted sign-in, a Facebook login, and the parsing of login replies. Each UI test goes through
 * toLoginScreen, which starts the app, opens the restaurant and waits for UserLoginFragment. Each
 * one then compares the saved profile with the server's record of the user. The Facebook case
 * calls the fragment's private callback by reflection, so no SDK request runs.
 */
package com.jalnetro.jalnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.MyOrdersFragment;
import com.jalnetro.jalnetro.fragment.UserLoginFragment;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.response.UserLoginResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

/**
 * Sign up, sign in and Facebook login on the login screen (3), reached through the guard of
 * "My orders" (4), and the parsing of the User/Login reply.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Clicking My orders while logged out must show the login screen first; the tests then expect
     * the guarded screen once login succeeds.
     */
    private MainActivity toLoginScreen() {
        MainActivity activity = AppHost.startApp();
        AppHost.openRestaurant(activity, "Harbour Grill");
        AppHost.root(activity).findViewById(R.id.restaurant_my_orders_categories_gl).performClick();
        AppHost.waitForScreen(activity, UserLoginFragment.class);
        return activity;
    }

    @Test
    public void signUpLeadsToTheGuardedScreen() {
        MainActivity activity = toLoginScreen();
        // signUpFreshUser returns the e-mail it registered, so the profile and the server record
        // can be compared with it.
        String email = AppHost.signUpFreshUser(activity);

        AppHost.waitForScreen(activity, MyOrdersFragment.class);
        assertEquals(email, ProfileUtils.getProfileEmail(activity));
        assertEquals("Tess Tester", ProfileUtils.getProfileName(activity));
        // The name is checked both in the local profile and on the server, so sign-up must have
        // sent it.
        assertEquals("Tess Tester", AppHost.server().user(email).name);
    }

    @Test
    public void signInRefusesAWrongPasswordThenTakesTheRightOne() {
        MainActivity activity = toLoginScreen();
        View root = AppHost.root(activity);
        // This link switches the form to sign-in; the hidden name field shows that the switch has
        // happened.
        root.findViewById(R.id.user_login_fragment_create_acc_tv).performClick();
        AppHost.waitFor(() -> root.findViewById(R.id.user_login_fragment_name_et).getVisibility() == View.GONE);
        ((EditText) root.findViewById(R.id.user_login_fragment_email_et)).setText("test@example.com");
        ((EditText) root.findViewById(R.id.user_login_fragment_password_et)).setText("wrong");
        root.findViewById(R.id.user_login_button).performClick();
        // The refused request has to come back before the dialog can be looked for.
        AppHost.waitForReplies(activity);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.user_login_sign_in_error_dialog_content), shadowOf(dialog).getMessage());
        assertTrue(AppHost.current(activity) instanceof UserLoginFragment);
        // A refused login stores no token, so the saved one still reads as the text null.
        assertEquals("null", ProfileUtils.getProfileIWaiterToken(activity));

        ((EditText) root.findViewById(R.id.user_login_fragment_password_et)).setText("secret");
        root.findViewById(R.id.user_login_button).performClick();
        AppHost.waitForScreen(activity, MyOrdersFragment.class);
        assertEquals("Test User", ProfileUtils.getProfileName(activity));
        // the saved card comes with the login (User/GetCreditCard)
        assertEquals("**** **** **** 1111", ProfileUtils.getProfileIWaiterCCNumber(activity));
    }

    /** A stored profile name wins over the Facebook name. */
    @Test
    public void facebookLoginSendsTheStoredProfileName() throws Exception {
        MainActivity activity = toLoginScreen();
        // commit writes the stored name synchronously, so it is in place before the callback reads
        // it.
        activity.getSharedPreferences("profile_settings", Context.MODE_PRIVATE).edit()
                .putString("name", "Stored Name").commit();
        String email = "fb." + System.nanoTime() + "@example.com";
        JSONObject profile = new JSONObject().put("id", "42").put("email", email)
                .put("first_name", "Face").put("last_name", "Book");
        // what the Graph request's callback hands on once the SDK has the profile
        Method obtained = UserLoginFragment.class.getDeclaredMethod("onFacebookProfileObtained", JSONObject.class);
        obtained.setAccessible(true);
        obtained.invoke(AppHost.current(activity), profile);

        AppHost.waitForScreen(activity, MyOrdersFragment.class);
        // Both the server record and the local profile get the stored name rather than the
        // Facebook first and last name.
        assertEquals("Stored Name", AppHost.server().user(email).name);
        assertEquals("Stored Name", ProfileUtils.getProfileName(activity));
    }

    @Test
    public void loginReplyParsing() {
        // build does not return the subclass type, hence the cast; the token is read from the
        // Token key.
        UserLoginResponse ok = (UserLoginResponse) new UserLoginResponse()
                .build("{\"Token\":\"t1\",\"name\":\"\",\"address\":\"A\",\"phone\":\"1\"}");
        assertEquals("t1", ok.getAuthToken());
        assertNull(ok.getName()); // an empty name is kept as none
        assertEquals("A", ok.getAddress());

        // A reply with result false and an error message yields no token.
        UserLoginResponse refused = (UserLoginResponse) new UserLoginResponse()
                .build("{\"result\":false,\"error\":\"Wrong e-mail or password\"}");
        assertNull(refused.getAuthToken());
    }
}
