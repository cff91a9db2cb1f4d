package com.jalnetro.jalnetro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.activity.SplashScreenActivity;
import com.jalnetro.jalnetro.gcm.RegistrationIntentService;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.server.OrderingServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run in Robolectric: the ordering server stand-in, the launcher and its
 * timer, the push registration service, and waiting for replies that arrive on other threads.
 */
public final class AppHost {
    private static OrderingServer sServer;

    private AppHost() {
    }

    /**
     * Starts the ordering server stand-in once (or takes -Dserver.url) and points the app at it.
     */
    public static String pointAtServer() {
        String url = System.getProperty("server.url");
        if (url == null) {
            if (sServer == null) {
                try {
                    sServer = OrderingServer.start(0);
                } catch (java.io.IOException e) {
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
        installApp();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent service = shadowOf(splash).getNextStartedService();
        if (service != null) {
            Robolectric.buildIntentService(RegistrationIntentService.class, service).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent main = shadowOf(splash).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        waitFor(() -> !findAll(activity.getWindow().getDecorView(), R.id.restaurants_list_row_title_tv).isEmpty());
        return activity;
    }

    /**
     * What installing the app gives it: the server, its location permission and a signing
     * certificate (Robolectric's package has none; MainActivity logs its hash).
     */
    public static void installApp() {
        pointAtServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName).signatures = new Signature[] {new Signature("0102")};
    }

    /**
     * Runs the main looper until the condition holds; replies come from real threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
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
}
