/*
 * Produces a blurred copy of one view as another view's background. The constructor draws the
 * source into a bitmap an eighth of its size. run, called on the new thread after start(), applies
 * a horizontal and then a vertical box blur to the pixels and hands the bitmap back to the UI
 * thread to set on the target.
 */
package com.jalnetro.jalnetro.other;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * Blurs a snapshot of the screen's content into the background of the loading overlay. The
 * snapshot is taken at once on the UI thread; the blur runs on this thread.
 */
public class Blur extends Thread {
    private static final String TAG = "Blur";
    /**
     * e.g. a 1080x1920 view becomes 135x240, so the pixel loops cover 64 times fewer pixels, and
     * the downscaling itself already softens the image.
     */
    private static final int SCALE = 8;
    private static final int RADIUS = 2;

    private final Activity mActivity;
    private final View mTarget;
    private final Bitmap mSnapshot;

    public Blur(Activity activity, View source, View target) {
        mActivity = activity;
        mTarget = target;
        int width = source.getWidth() / SCALE;
        int height = source.getHeight() / SCALE;
        // A view that is not laid out yet, or is under 8 pixels on a side, gives a zero size that
        // createBitmap rejects; the null snapshot tells run to skip.
        if (width == 0 || height == 0) {
            mSnapshot = null;
            return;
        }
        mSnapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mSnapshot);
        // Scaling the canvas lets draw render the whole view into the small bitmap.
        canvas.scale(1f / SCALE, 1f / SCALE);
        source.draw(canvas);
    }

    @Override
    public void run() {
        if (mSnapshot == null) {
            IWLogs.w(TAG, "Nothing to blur yet");
            return;
        }
        int width = mSnapshot.getWidth();
        int height = mSnapshot.getHeight();
        int[] pixels = new int[width * height];
        mSnapshot.getPixels(pixels, 0, width, 0, 0, width, height);
        // Two one-dimensional passes, along x (dx=1) and then along y (dy=1), together average a
        // 5x5 box around each pixel.
        pixels = boxBlur(boxBlur(pixels, width, height, 1, 0), width, height, 0, 1);
        mSnapshot.setPixels(pixels, 0, width, 0, 0, width, height);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Views may only be changed on the UI thread, so the finished bitmap is set there.
                mTarget.setBackground(new BitmapDrawable(mActivity.getResources(), mSnapshot));
            }
        });
    }

    // Averages every channel over 2 * RADIUS + 1 pixels along one direction.
    private static int[] boxBlur(int[] in, int width, int height, int dx, int dy) {
        int[] out = new int[in.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = -RADIUS; k <= RADIUS; k++) {
                    int px = x + k * dx;
                    int py = y + k * dy;
                    // Neighbours outside the image are skipped and n counts only the pixels used,
                    // so at x=0 only x=0..2 count and n=3.
                    if (px < 0 || py < 0 || px >= width || py >= height) {
                        continue;
                    }
                    int c = in[py * width + px];
                    // The unsigned shift keeps alpha in 0..255; a signed shift would make opaque
                    // pixels negative.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                // Integer division truncates each channel; n is never 0 because the centre pixel
                // is always inside the image.
                out[y * width + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}
