package com.jalnetro.jalnetro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.activity.SplashScreenActivity;
import com.jalnetro.jalnetro.beans.PaymentMethodBean;
import com.jalnetro.jalnetro.fragment.DeliveryTakeawayFragment;
import com.jalnetro.jalnetro.fragment.MySettingsFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.fragment.RestaurantMainMenuFragment;
import com.jalnetro.jalnetro.fragment.SelectDishesFragment;
import com.jalnetro.jalnetro.fragment.SelectPaymentMethodFragment;
import com.jalnetro.jalnetro.fragment.UserLoginFragment;
import com.jalnetro.jalnetro.gcm.RegistrationIntentService;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.server.OrderingServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The host's part of a run in Robolectric: the ordering server stand-in, the launcher and its
 * timer, the push registration service, and waiting for replies that arrive on other threads.
 */
public final class AppHost {
    /**
     * Shared by every test in the JVM. It is started at most once and never stopped here, so its
     * data carries over between tests.
     */
    private static OrderingServer sServer;

    private AppHost() {
    }

    /**
     * Starts the ordering server stand-in once (or takes -Dserver.url) and points the app at it.
     */
    public static String pointAtServer() {
        // With -Dserver.url the app talks to that server and sServer stays null.
        String url = System.getProperty("server.url");
        if (url == null) {
            if (sServer == null) {
                try {
                    // Port 0 lets the system pick a free port. The IOException becomes an
                    // AssertionError so callers need no throws clause.
                    sServer = OrderingServer.start(0);
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
            url = sServer.baseUrl();
        }
        IWaiterRequest.setServerStartPoint(url);
        return url;
    }

    public static OrderingServer server() {
        pointAtServer();
        return sServer;
    }

    /**
     * Launches SplashScreenActivity, runs the push registration it starts, lets its timer open
     * MainActivity and waits until the restaurant list shows.
     */
    public static MainActivity startApp() {
        MainActivity activity = launchApp(pointAtServer());
        waitFor(() -> !findAll(activity.getWindow().getDecorView(), R.id.restaurants_list_row_title_tv).isEmpty());
        return activity;
    }

    /** As startApp, against the server at url, without waiting for the restaurant list. */
    public static MainActivity launchApp(String url) {
        installApp();
        IWaiterRequest.setServerStartPoint(url);
        // setup() takes the splash through create, start and resume.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Robolectric starts no service by itself. This is null when the splash asked for none.
        Intent service = shadowOf(splash).getNextStartedService();
        if (service != null) {
            // Runs the registration service's onStartCommand with no flags and start id 1.
            Robolectric.buildIntentService(RegistrationIntentService.class, service).create().startCommand(0, 1);
        }
        // Moves the paused main looper's clock on one second so the splash timer fires. A longer
        // timer would start no activity, and main would be null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent main = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /**
     * Starts another server stand-in on port (0 = any) with the data file as changed by edit
     * (other versions, families or hours); the test stops it.
     */
    public static OrderingServer serve(int port, Consumer<JsonObject> edit) throws IOException {
        // A relative path, so tests must run from the project directory.
        Path data = Paths.get("stubs/server/com/jalnetro/server/data.json");
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(data), "UTF-8")).getAsJsonObject();
        edit.accept(json);
        Path file = Files.createTempFile("data", ".json");
        Files.write(file, json.toString().getBytes("UTF-8"));
        // The file is deleted as soon as start returns, so the server has to read it during start.
        System.setProperty("ordering.data", file.toString());
        try {
            return OrderingServer.start(port);
        } finally {
            // Cleared so that later starts use the default data again.
            System.clearProperty("ordering.data");
            file.toFile().delete();
        }
    }

    /** The "connection error" dialog with Retry, when it is showing; else null. */
    public static AlertDialog connectionDialog() {
        // The latest dialog may be an older one, so it must also be showing and carry the
        // connection error text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String error = RuntimeEnvironment.getApplication().getString(R.string.dilog_connection_error_msg);
        return dialog != null && dialog.isShowing()
                && error.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()) ? dialog : null;
    }

    /** The restaurant with this id in the family of a served data file. */
    public static JsonObject restaurant(JsonObject data, long id) {
        // Only the first family is searched. Returns null when no restaurant has the id.
        for (JsonElement r : data.getAsJsonArray("families").get(0).getAsJsonObject().getAsJsonArray("restaurants")) {
            if (r.getAsJsonObject().get("restaurantId").getAsLong() == id) {
                return r.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * What installing the app gives it: the server, its location permission and a signing
     * certificate (Robolectric's package has none; MainActivity logs its hash).
     */
    public static void installApp() {
        pointAtServer();
        // A new process starts with no dialog kept; one left by an earlier test has no window.
        Util.ANY_DIALOG = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Any non-empty certificate will do. MainActivity only needs one to hash.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName).signatures = new Signature[] {new Signature("0102")};
    }

    /**
     * Runs the main looper until the condition holds; replies come from real threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Wall-clock limit of 20 s, because the replies come from real threads, not from the
        // looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Advances the looper's clock as well, so delayed posts expire while waiting. The
            // sleep gives the network threads real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Timed out waiting");
    }

    /**
     * Every shown view with this id under root.
     */
    public static List<View> findAll(View root, int id) {
        List<View> found = new ArrayList<>();
        // isShown is false when the view or an ancestor is hidden, so rows that are laid out but
        // not visible are not counted.
        if (root.getId() == id && root.isShown()) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(findAll(group.getChildAt(i), id));
            }
        }
        return found;
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The fragment on screen in MainActivity. */
    public static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.viewPager);
    }

    /** Taps the restaurant with this name in the list and waits for its main menu (1). */
    public static void openRestaurant(MainActivity activity, String name) {
        // The parent of every matching title is clicked. With no match, the wait below times out.
        for (View title : findAll(root(activity), R.id.restaurants_list_row_title_tv)) {
            if (((TextView) title).getText().toString().equals(name)) {
                ((View) title.getParent()).performClick();
            }
        }
        waitFor(() -> current(activity) instanceof RestaurantMainMenuFragment
                && current(activity).isResumed());
    }

    private static int sUsers;

    /**
     * On the login screen (3), creates an account with a fresh e-mail and waits until the app has
     * left the login screen for the screen asked for. Returns the e-mail.
     */
    public static String signUpFreshUser(MainActivity activity) {
        String email = "user" + (++sUsers) + "." + System.nanoTime() + "@example.com";
        signUp(activity, email);
        return email;
    }

    /** As signUpFreshUser, with a given e-mail (for data the server stand-in holds for it already). */
    public static void signUp(MainActivity activity, String email) {
        // Fields are filled only once the login screen is current.
        waitFor(() -> current(activity) instanceof UserLoginFragment);
        View root = root(activity);
        ((EditText) root.findViewById(R.id.user_login_fragment_name_et)).setText("Tess Tester");
        ((EditText) root.findViewById(R.id.user_login_fragment_email_et)).setText(email);
        ((EditText) root.findViewById(R.id.user_login_fragment_password_et)).setText("secret1");
        root.findViewById(R.id.user_login_button).performClick();
        // Does not wait for any particular next screen. Callers wait for the one they expect.
        waitFor(() -> !(current(activity) instanceof UserLoginFragment));
    }

    /**
     * From the restaurant's main menu (1): opens the settings (8), signing a fresh user up on the
     * way. Returns the e-mail signed up.
     */
    public static String openSettingsAsFreshUser(MainActivity activity) {
        root(activity).findViewById(R.id.restaurant_my_settings).performClick();
        String email = signUpFreshUser(activity);
        waitForScreen(activity, MySettingsFragment.class);
        return email;
    }

    /** Waits until the requests under way have had their replies (the progress bar is hidden). */
    public static void waitForReplies(MainActivity activity) {
        waitFor(() -> activity.findViewById(R.id.main_activity_pb).getVisibility() != View.VISIBLE);
    }

    /** Waits until a fragment of this class is on screen and resumed. */
    public static void waitForScreen(MainActivity activity, Class<?> type) {
        waitFor(() -> type.isInstance(current(activity)) && current(activity).isResumed());
    }

    /**
     * As orderToOverview, then on from the overview (6) through takeaway, ASAP (19) to the checkout
     * (6), where it waits. Returns the e-mail signed up, or null.
     */
    public static String orderToCheckout(MainActivity activity, String... dishes) {
        String email = orderToOverview(activity, dishes);
        root(activity).findViewById(R.id.new_order_pay_bill_btn).performClick();
        waitForScreen(activity, DeliveryTakeawayFragment.class);
        // Takeaway is picked before Pay, and the time is left at ASAP.
        root(activity).findViewById(R.id.takeaway_iv).performClick();
        root(activity).findViewById(R.id.pay_btn).performClick();
        waitForScreen(activity, NewOrderFragment.class);
        return email;
    }

    /**
     * From the restaurant's main menu (1): picks one of that dish on the menu (2), places the order,
     * signs a fresh user up if the login screen comes, goes on from the overview (6) through
     * takeaway, ASAP (19) to the checkout (6), gives a phone number if the profile has none and taps
     * "Go to payment"; waits for the payment screen (16). The dish must have no addons. Returns the
     * e-mail signed up, or null when a user was signed in already.
     */
    public static String orderToPayment(MainActivity activity, String dish) {
        // the title line reads "<dish> <description>"
        String email = orderToCheckout(activity, dish + " ");
        // The profile holds the text "null" when it has no phone.
        boolean noPhone = ProfileUtils.getProfilePhone(activity).equals("null");
        root(activity).findViewById(R.id.new_order_pay_bill_btn).performClick();
        if (noPhone) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            View field = dialog.findViewById(android.R.id.custom);
            // Goes down through first children until it reaches the field. This relies on each
            // level of the custom view holding the EditText first.
            while (!(field instanceof EditText)) {
                field = ((ViewGroup) field).getChildAt(0);
            }
            ((EditText) field).setText("12345678");
            shadowOf(Looper.getMainLooper()).idle(); // its OK button is wired up in onShow
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitForReplies(activity);
            // The first tap only opened the phone dialog, so the payment button is tapped again
            // once the phone is saved.
            root(activity).findViewById(R.id.new_order_pay_bill_btn).performClick();
        }
        waitForScreen(activity, SelectPaymentMethodFragment.class);
        return email;
    }

    /** On the payment screen (16): turns the picker to the method of this type (0 card, 1 cash, 2 MobilePay) and taps Order. */
    public static void pay(MainActivity activity, int type) {
        List<PaymentMethodBean> methods =
                IWaiterApplication.getInstance().getRestaurantBean().getPaymentMethodsList();
        // The picker's value is the method's position in the list. If no method has the type the
        // picker stays put; if several do, the last one wins.
        for (int i = 0; i < methods.size(); i++) {
            if (methods.get(i).getPaymentMethodType() == type) {
                ((NumberPicker) root(activity).findViewById(R.id.select_payment_method_picker)).setValue(i);
            }
        }
        root(activity).findViewById(R.id.select_payment_method_order_btn).performClick();
    }

    /** The shown row (menu list or order overview) whose text starts with this dish title, or null. */
    public static View dishRowStarting(MainActivity activity, String title) {
        // Prefix match: the first shown row whose text starts with the title is taken.
        for (View name : findAll(root(activity), R.id.menu_item_tv)) {
            if (((TextView) name).getText().toString().startsWith(title)) {
                View row = name;
                // Climbs up until a parent holds a plus button; that parent is the row.
                while (row.findViewById(R.id.menu_item_plus_btn) == null) {
                    row = (View) row.getParent();
                }
                return row;
            }
        }
        return null;
    }

    /** From the restaurant's main menu (1): opens the menu (2) and waits for its dishes. */
    public static void openMenu(MainActivity activity) {
        root(activity).findViewById(R.id.restaurant_menu).performClick();
        waitFor(() -> current(activity) instanceof SelectDishesFragment
                && !findAll(root(activity), R.id.menu_item_tv).isEmpty());
    }

    /**
     * From the restaurant's main menu (1): opens the menu (2), taps + once per title given (dishes
     * without addons), places the order, signs a fresh user up if the login screen comes and waits
     * for the overview (6). Returns the e-mail signed up, or null when a user was signed in already.
     */
    public static String orderToOverview(MainActivity activity, String... dishes) {
        openMenu(activity);
        for (String dish : dishes) {
            // One + tap per entry, so a repeated title orders several, e.g. three "Cola" entries
            // order three. Fails with an exception if the title is not shown.
            dishRowStarting(activity, dish).findViewById(R.id.menu_item_plus_btn).performClick();
        }
        root(activity).findViewById(R.id.menu_place_order_btn).performClick();
        // The login screen comes only when no user is signed in yet.
        waitFor(() -> current(activity) instanceof UserLoginFragment
                || current(activity) instanceof NewOrderFragment);
        String email = current(activity) instanceof UserLoginFragment
                ? signUpFreshUser(activity) : null;
        waitForScreen(activity, NewOrderFragment.class);
        return email;
    }

    /**
     * Sets the device clock (Time, SystemClock) to the real time, which
     * Calendar reads: Robolectric's clock otherwise starts at 00:00 of 1 Jan 1970, and
     * the app reads both when it checks pick-up times. Call before startApp.
     */
    public static void setClockToNow() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** Runs the steps on a device set to Persian, with its own digits, then sets the language back. */
    public static void onPersianDevice(Runnable steps) {
        Util.priceToString(0); // the shared price format is made once a run: not in Persian for the later tests
        Locale before = Locale.getDefault();
        // Everything in steps reads Persian as the default locale.
        Locale.setDefault(new Locale("fa"));
        try {
            steps.run();
        } finally {
            // Restored even when steps throw, so later tests run in the original language.
            Locale.setDefault(before);
        }
    }
}
