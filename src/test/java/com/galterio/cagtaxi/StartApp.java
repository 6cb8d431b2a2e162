/*
 * Drives the app from launch to its second screen and captures each screen along the way. show
 * draws every layer onto one bitmap the size of the first layer, centring the others, while print
 * walks the same views and prints their text.
 */
package com.galterio.cagtaxi;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the stand-in server, launches the app through its launcher
 * activity, prints what each screen shows and saves it as a PNG under target/, accepts the EULA and
 * follows the app to its next screen. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // The EULA is expected to be the latest dialog once the launcher activity is set up. The
        // cast below needs it to be an androidx AlertDialog.
        Activity splash = Launch.launcher().get();
        Dialog eula = ShadowDialog.getLatestDialog();
        show("1-splash", splash.getWindow().getDecorView(), eula.getWindow().getDecorView());

        ((AlertDialog) eula).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = Launch.nextScreen(splash);
        // Robolectric only records the started intent, so the next screen is built and set up from
        // it here.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        // Runs a second of the main looper's delayed work before the screen is captured.
        StandIn.idleFor(1000);
        show("2-" + screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
    }

    private static void show(String name, View... layers) throws Exception {
        System.out.println("=== " + name);
        View base = layers[0];
        // The first layer sets the bitmap size, so it must already be laid out with a non-zero
        // width and height.
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View layer : layers) {
            print(layer, "");
            canvas.save();
            // Centres each layer on the first, so a 900x600 dialog over a 1080x1920 window is
            // drawn at (90, 660).
            canvas.translate((base.getWidth() - layer.getWidth()) / 2f, (base.getHeight() - layer.getHeight()) / 2f);
            layer.draw(canvas);
            canvas.restore();
        }
        String file = "target/screen-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
