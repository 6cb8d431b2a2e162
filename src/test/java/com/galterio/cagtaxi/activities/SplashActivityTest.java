/*
 * Tests the launcher screen's licence agreement. It is shown on first run; accepting stores
 * eula.accepted in the eula preferences and leads on, while refusing or cancelling closes the
 * screen. Launch.launcher starts the launcher activity and Launch.nextScreen reads where it went.
 * Which screen follows depends on both the accepted flag and whether Prefs holds a GUID.
 */
package com.galterio.cagtaxi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.galterio.cagtaxi.AppTest;
import com.galterio.cagtaxi.Launch;
import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.StandIn;
import com.galterio.cagtaxi.helpers.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SplashActivityTest extends AppTest {

    @Test
    public void firstRunShowsEulaAndAcceptLeadsToRegistration() throws Exception {
        Activity splash = Launch.launcher().get();
        assertTrue(splash instanceof SplashActivity);

        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        WebView page = eula.findViewById(R.id.webView);
        // The agreement page is loaded into the dialog's own web view from a fixed address.
        assertEquals("https://static.example/public/html/taxi/eula_en.html", shadowOf(page).getLastLoadedUrl());
        // No screen may start until the agreement is answered.
        assertNull(shadowOf(splash).peekNextStartedActivity());

        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idleFor(0);

        // Accepting stores the flag. With no GUID stored, the next screen is the registration
        // profile form.
        assertTrue(splash.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
        assertEquals(RegistrationProfileActivity.class.getName(), Launch.nextScreen(splash).getComponent().getClassName());
    }

    @Test
    public void acceptedEulaAndStoredGuidOpenMainScreen() throws Exception {
        // The first launch only serves to accept the agreement. The GUID stored afterwards makes
        // the second launch go to the main screen.
        Launch.launcher();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idleFor(0);
        Prefs.setGUID("7f6c1c1e-0001-4d2a-9a51-3f1d2c0a0001");
        // The shown-dialog count before the second launch must not grow, so the agreement is not
        // asked again once accepted.
        int dialogs = ShadowDialog.getShownDialogs().size();

        Activity splash = Launch.launcher().get();

        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(MainActivity.class.getName(), Launch.nextScreen(splash).getComponent().getClassName());
    }

    @Test
    public void refuseOrBackClosesSplash() throws Exception {
        Activity refused = Launch.launcher().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandIn.idleFor(0);
        assertTrue(refused.isFinishing());

        Activity backed = Launch.launcher().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).cancel();
        StandIn.idleFor(0);
        assertTrue(backed.isFinishing());
        assertTrue(!backed.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
    }
}
