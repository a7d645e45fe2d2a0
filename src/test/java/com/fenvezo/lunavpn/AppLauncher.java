/*
 * Runs the app from its launcher entry as a test. startApp brings up the local server and the
 * first screen, then the visible texts are printed depth-first. Last, the decor view is drawn into
 * an ARGB bitmap that is written as a PNG under target/.
 */
package com.fenvezo.lunavpn;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The start (README): runs the app from its launcher entry in the Robolectric host, prints the
 * texts the screen shows and saves the screen as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Activity main = AppHost.startApp();
        View root = main.getWindow().getDecorView();
        System.out.println("== " + main.getClass().getName() + " ==");
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; an unlaid view would give 0, and
        // createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/main-screen.png");
    }

    private static void printTexts(View view) {
        // A hidden or gone view ends the walk for its whole subtree, since nothing under it is
        // shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print; empty texts are skipped.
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
