package com.galterio.cagtaxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Base of the app's tests: the stand-in server is running, and its data is as shipped.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    /** A driver the stand-in's data file holds. */
    public static final String GUID = "7f6c1c1e-0001-4d2a-9a51-3f1d2c0a0001";

    /** The newest alert on screen, passing over loading indicators, or null. */
    protected static AlertDialog latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The message of the alert on screen (Helpers.showSimpleDialogAlert), or null. */
    protected static String alertMessage() {
        AlertDialog alert = latestAlert();
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    /** Closes the alert on screen, so the next check sees only a new one. */
    protected static void dismissAlert() {
        latestAlert().dismiss();
    }

    @Before
    public void startStandIn() throws Exception {
        StandIn.start();
    }

    @After
    public void restoreStandInData() throws Exception {
        StandIn.restoreData();
    }
}
