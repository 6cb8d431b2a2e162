/*
 * Tests the forced-update dialog that the main and registration profile screens raise when the
 * required Android version in StandIn's data is raised. requireVersion writes the new minimum.
 * updateDialog waits for the alert and checks its title, its message and that it cannot be
 * cancelled. storePage finds which view intent the Proceed button started. The last test leaves
 * the minimum untouched and checks that both screens ask for it yet show nothing.
 */
package com.galterio.cagtaxi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;

import com.galterio.cagtaxi.AppTest;
import com.galterio.cagtaxi.StandIn;
import com.galterio.cagtaxi.helpers.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MandatoryUpdateTest extends AppTest {

    private static void requireVersion(int android) throws Exception {
        // Replaces only the android entry of mandatory_version, so the title and message that
        // updateDialog compares against stay as they were.
        StandIn.edit("mandatory_version", StandIn.data().getJSONObject("mandatory_version").put("android", android));
    }

    /** The store page the Proceed button opened, passing over the screens the app opened first. */
    private static Intent storePage(Activity activity) {
        Intent started;
        // Started intents are drained in order, and anything that is not ACTION_VIEW, such as a
        // screen opened on start, is skipped. The result is null if the queue empties without a
        // view intent.
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (started != null && !Intent.ACTION_VIEW.equals(started.getAction()));
        return started;
    }

    private static AlertDialog updateDialog() throws Exception {
        // The alert can appear after setup has returned, so this waits for it before reading its
        // texts.
        StandIn.waitFor(() -> latestAlert() != null);
        AlertDialog dialog = latestAlert();
        JSONObject version = StandIn.data().getJSONObject("mandatory_version");
        // Title and message must be exactly the ones in the mandatory_version data, not local
        // strings.
        assertEquals(version.getString("title"), shadowOf(dialog).getTitle().toString());
        assertEquals(version.getString("message"), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        return dialog;
    }

    @Test
    public void newerMinimumOnMainScreenShowsBlockingDialogWhoseProceedOpensStore() throws Exception {
        // The test relies on 42 being above the version code the app reports, which is what makes
        // the dialog appear.
        requireVersion(42);
        MainActivity main = startMain();

        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idleFor(0);

        assertEquals("market://details?id=com.galterio.cagtaxi", storePage(main).getDataString());
    }

    @Test
    public void registrationScreenFallsBackToStoreWebPageWhenNothingHandlesMarketLinks() throws Exception {
        requireVersion(42);
        // With checkActivities on, starting an intent that no activity resolves fails. The market
        // link therefore has nowhere to go. Registering a browser-like activity for https VIEW
        // intents leaves only the web store page resolvable.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.android.browser", "Browser"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(new ComponentName("com.android.browser", "Browser"), web);
        // The boarding flag is cleared so that the registration profile screen does not start
        // boarding ahead of the check.
        Prefs.setShowBoarding(false);
        RegistrationProfileActivity registration = start(RegistrationProfileActivity.class, null);

        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idleFor(0);

        assertEquals("https://play.google.com/store/apps/details?id=com.galterio.cagtaxi", storePage(registration).getDataString());
    }

    @Test
    public void minimumEqualToVersionCodeShowsNoDialog() throws Exception {
        // The request count is taken relative to its value before the test, since earlier requests
        // may already be counted. Two more means each of the two screens asked once.
        int asked = StandIn.count("GET /api/get_mandatory_version");
        startMain();
        Prefs.setShowBoarding(false);
        start(RegistrationProfileActivity.class, null);

        StandIn.waitFor(() -> StandIn.count("GET /api/get_mandatory_version") == asked + 2);
        // Waiting only for the requests could miss a dialog raised just after, so settle runs
        // before checking that no alert exists.
        StandIn.settle();
        assertNull(latestAlert());
    }
}
