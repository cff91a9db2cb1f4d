/*
 * Launches the app against the ordering server and prints each visible, non-empty text on its
 * first screen. It then draws that screen into a PNG file. start gets the URL from AppHost and
 * waits in AppHost.startApp until the restaurant list shows. It then walks the view tree with
 * printTexts and renders the decor view into a bitmap. Native graphics mode and the fixed
 * 360x640dp xhdpi qualifier let the canvas really draw, at a fixed screen size.
 */
package com.jalnetro.jalnetro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetro.jalnetro.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start in its host: launches the app against the ordering server, prints the texts the
 * first screen shows and saves it as target/start-screen.png. Not part of the default test run:
 * mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Ordering server: " + AppHost.pointAtServer());
        MainActivity activity = AppHost.startApp();
        View root = AppHost.root(activity);
        printTexts(root);
        // The bitmap takes the laid-out size of the decor view; at xhdpi (2 px per dp), a full
        // 360x640dp window would give 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws before anything is
        // written.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    private static void printTexts(View view) {
        // A hidden view ends the walk for its whole subtree, since no child of a hidden view is
        // shown either.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped, so unlabelled text views print no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
