package com.galterio.cagtaxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galterio.cagtaxi.activities.MainActivity;
import com.galterio.cagtaxi.helpers.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's tests: the stand-in server is running, and its data is as shipped.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    /** A driver the stand-in's data file holds. */
    public static final String GUID = "7f6c1c1e-0001-4d2a-9a51-3f1d2c0a0001";

    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts a screen; it is closed after the test, so its fragments stop listening. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The main screen of a registered driver. */
    protected MainActivity startMain() {
        Prefs.setGUID(GUID);
        return start(MainActivity.class, null);
    }

    /** The main pager's page, found by the tag MainActivity looks it up by. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T page(FragmentActivity main, int position) {
        return (T) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pgrContent + ":" + position);
    }

    /** The next screen the activity started, passing over those of other classes. */
    protected static Intent nextStarted(Activity activity, Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !type.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    /** The newest dialog of this type on screen, passing over loading indicators, or null. */
    protected static <T extends Dialog> T latestDialog(Class<T> type) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (type.isInstance(dialog) && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return type.cast(dialog);
            }
        }
        return null;
    }

    /** The newest alert on screen, passing over loading indicators, or null. */
    protected static AlertDialog latestAlert() {
        return latestDialog(AlertDialog.class);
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
        Launch.providers();
        StandIn.start();
        StandIn.reset();
    }

    @After
    public void restoreStandInData() throws Exception {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished by the app during the test
            }
        }
        StandIn.restoreData();
    }
}
