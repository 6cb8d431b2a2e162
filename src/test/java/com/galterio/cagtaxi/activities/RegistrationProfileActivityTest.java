/*
 * Tests the registration profile form: a new driver's save, each input alert, state kept across
 * recreation, and cancel. open starts the screen through AppTest's start and keeps the vehicle
 * field and the company and shift spinners in fields for the tests to set. save presses the save
 * button.
 */
package com.galterio.cagtaxi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import com.galterio.cagtaxi.AppTest;
import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.StandIn;
import com.galterio.cagtaxi.helpers.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RegistrationProfileActivityTest extends AppTest {

    private RegistrationProfileActivity activity;
    private EditText vehicle;
    private Spinner company;
    private Spinner shift;

    private void open() {
        activity = start(RegistrationProfileActivity.class, null);
        vehicle = activity.findViewById(R.id.txtVehicleNo);
        company = activity.findViewById(R.id.spTaxiCompany);
        shift = activity.findViewById(R.id.spShift);
    }

    private void save() {
        activity.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void newDriverIsRegisteredAndMainScreenOpens() throws Exception {
        open();
        // A fresh profile screen first starts boarding, since nothing in this test has cleared the
        // show-boarding flag.
        assertEquals(BoardingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The vehicle number is typed with spaces and in lower case, yet the stored record must
        // hold SH4321Z. Company position 3 and shift position 2 must store Prime and Night.
        vehicle.setText("sh 4321 z");
        company.setSelection(3);
        shift.setSelection(2);

        save();
        StandIn.waitFor(() -> activity.isFinishing());

        JSONObject driver = StandIn.driver(Prefs.getGUID());
        assertEquals("SH4321Z", driver.getString("vehicle_no"));
        assertEquals("Prime", driver.getString("company"));
        assertEquals("Night", driver.getString("shift"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachFormCheckShowsItsAlertAndSendsNothing() throws Exception {
        open();
        // The count of register_new posts is taken first, so the end check compares against it
        // rather than against zero.
        int sent = StandIn.count("POST /api/register_new");
        // Each pair holds an entered vehicle number and the name of the string resource its alert
        // must show. getIdentifier turns the name into an id, and the vehicle number is passed as
        // the assertion message so that a failure names its case.
        String[][] cases = {
                {"", "alert_invalid_vehicle_blank"},
                {"SH", "alert_invalid_vehicle_blank"},
                {"AB1234C", "alert_invalid_vehicle"},
                {"RD1234C", "alert_invalid_taxi_company"},
        };
        for (String[] c : cases) {
            vehicle.setText(c[0]);
            save();
            int id = activity.getResources().getIdentifier(c[1], "string", activity.getPackageName());
            assertEquals(c[0], activity.getString(id), alertMessage());
            dismissAlert();
        }
        // After company position 0 is chosen, the last vehicle number no longer brings the company
        // alert and the form goes on to the shift alert.
        company.setSelection(0);
        save();
        assertEquals(activity.getString(R.string.alert_invalid_shift), alertMessage());

        // settle gives any late request the chance to be counted. After it, no post must have been
        // sent and no GUID stored.
        StandIn.settle();
        assertEquals(sent, StandIn.count("POST /api/register_new"));
        assertEquals(null, Prefs.getGUID());
    }

    @Test
    public void rotatedFormKeepsWhatWasEntered() {
        ActivityController<RegistrationProfileActivity> form = Robolectric.buildActivity(RegistrationProfileActivity.class).setup();
        ((EditText) form.get().findViewById(R.id.txtVehicleNo)).setText("SH4321Z");
        ((Spinner) form.get().findViewById(R.id.spShift)).setSelection(1);
        // recreate rebuilds the activity as a configuration change does. The text and shift
        // position 1 must come back from saved state.
        form.recreate();
        assertEquals("SH4321Z", ((EditText) form.get().findViewById(R.id.txtVehicleNo)).getText().toString());
        assertEquals(1, ((Spinner) form.get().findViewById(R.id.spShift)).getSelectedItemPosition());
        // The controller built here is driven through pause, stop and destroy, ending the
        // recreated activity's lifecycle within the test.
        form.pause().stop().destroy();
    }

    @Test
    public void cancelClosesTheScreen() {
        open();
        activity.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
    }
}
