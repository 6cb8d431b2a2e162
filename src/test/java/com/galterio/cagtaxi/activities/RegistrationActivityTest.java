/*
 * Tests the existing-driver lookup on the registration screen, which takes an NRIC and a mobile
 * number and either forwards to the registration profile form or shows an alert. lookUp fills both
 * fields of the shared activity and presses the existing-user button. The first test follows a
 * found driver through the form to the main screen. The second walks the input alerts and the
 * unmatched-number alert.
 */
package com.galterio.cagtaxi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.galterio.cagtaxi.AppTest;
import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.StandIn;
import com.galterio.cagtaxi.helpers.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegistrationActivityTest extends AppTest {

    /**
     * Each test sets this before calling lookUp, which reads its views.
     */
    private RegistrationActivity activity;

    private void lookUp(String nric, String mobile) {
        ((EditText) activity.findViewById(R.id.txtNRIC)).setText(nric);
        ((EditText) activity.findViewById(R.id.txtMobileNo)).setText(mobile);
        activity.findViewById(R.id.btnExistingUser).performClick();
    }

    @Test
    public void knownDriverOpensFilledFormAndSavingEndsInMainScreen() throws Exception {
        activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // The NRIC is entered in lower case, yet the lookup must still find the driver whose
        // vehicle is SH1234A.
        lookUp("s1234567d", "91234567");
        // The form is started for a result only once the lookup answers, so the test waits for it.
        // It then starts the profile screen itself with that same intent.
        StandIn.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent form = shadowOf(activity).getNextStartedActivityForResult().intent;

        RegistrationProfileActivity profile = start(RegistrationProfileActivity.class, form);
        assertEquals("SH1234A", ((EditText) profile.findViewById(R.id.txtVehicleNo)).getText().toString());
        assertEquals("Premier", ((Spinner) profile.findViewById(R.id.spTaxiCompany)).getSelectedItem());
        assertEquals("Day", ((Spinner) profile.findViewById(R.id.spShift)).getSelectedItem());

        // Saving must finish the form with RESULT_OK and leave a driver record under the GUID that
        // Prefs now holds.
        profile.findViewById(R.id.btnSave).performClick();
        StandIn.waitFor(() -> profile.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertNotNull(StandIn.driver(Prefs.getGUID()));

        // Handing RESULT_OK back to the registration screen is what moves it on to the main screen
        // and closes it.
        shadowOf(activity).receiveResult(form, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void malformedOrUnknownDetailsShowTheirAlerts() throws Exception {
        activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // S12345D brings the invalid NRIC alert, and 71234567 with a well-formed NRIC brings the
        // invalid mobile alert. Each alert is dismissed so that alertMessage reads the next one
        // fresh.
        lookUp("S12345D", "91234567");
        assertEquals(activity.getString(R.string.alert_invalid_nric), alertMessage());
        dismissAlert();
        lookUp("S1234567D", "71234567");
        assertEquals(activity.getString(R.string.alert_invalid_mobile), alertMessage());
        dismissAlert();

        // A well-formed pair whose mobile does not match the record for that NRIC gets its alert
        // only after the lookup answers, hence the wait.
        lookUp("S1234567D", "81234567");
        StandIn.waitFor(() -> alertMessage() != null);
        assertEquals(activity.getString(R.string.alert_existing_nric_unmatched_mobile), alertMessage());
    }
}
