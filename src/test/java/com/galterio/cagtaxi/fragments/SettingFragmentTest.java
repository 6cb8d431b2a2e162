/*
 * Tests SettingFragment, opened through the fifth bottom button (index 4) of MainActivity.
 * openSettings opens it and sets main and settings, which every helper reads, so each test calls
 * it first. openRow taps a list row and returns the child page shown in the settings fragment's
 * content container, or null when none is open. Tests cover the row labels and the version, the
 * account page and editing it through RegistrationProfileActivity, the language page and the
 * restart into the chosen locale. They also cover push settings and saves that overlap, the terms
 * and about pages, and logout and its refusal.
 */
package com.galterio.cagtaxi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galterio.cagtaxi.AppTest;
import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.StandIn;
import com.galterio.cagtaxi.activities.BoardingActivity;
import com.galterio.cagtaxi.activities.MainActivity;
import com.galterio.cagtaxi.activities.RegistrationProfileActivity;
import com.galterio.cagtaxi.activities.TutorialActivity;
import com.galterio.cagtaxi.activities.TutorialActivityTest;
import com.galterio.cagtaxi.helpers.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingFragmentTest extends AppTest {

    private MainActivity main;
    private SettingFragment settings;

    private ListView openSettings() {
        main = startMain();
        ((ViewGroup) main.findViewById(R.id.linButtons)).getChildAt(4).performClick();
        settings = page(main, 4);
        return settings.getView().findViewById(R.id.lstSetting);
    }

    /** Taps a row of the settings list and returns the page it opened over the list, if any. */
    private Fragment openRow(int position) {
        ListView list = settings.getView().findViewById(R.id.lstSetting);
        // No row is laid out, so a row view built by the adapter is passed to performItemClick;
        // idleFor(0) then lets the child page's transaction run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        StandIn.idleFor(0);
        return child();
    }

    private Fragment child() {
        // Null when no child page is open in the content container.
        return settings.getChildFragmentManager().findFragmentById(R.id.content);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEveryEntryInGroupsAndTheVersion() {
        ListView list = openSettings();
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i));
        }
        // The items at positions 4 and 7 are empty strings, between and after the two groups of
        // entries.
        assertEquals(Arrays.asList("Account", "Tutorials", "Language", "Push notifications", "", "Terms of use", "About", ""), rows);
        View separator = list.getAdapter().getView(4, null, list);
        // Row 5 is built with the separator view passed back as convertView and must still show
        // its label.
        assertEquals("Terms of use", text(list.getAdapter().getView(5, separator, list), R.id.txt_settings));
        assertEquals("Ver - 2.0.11", text(settings.getView(), R.id.txt_version));
    }

    @Test
    public void accountShowsTheServersProfileAndEditingUpdatesIt() throws Exception {
        openSettings();
        final View account = openRow(0).getView();
        // The account page fills from the profile reply; the shift shows the R.string.day text.
        StandIn.waitFor(() -> text(account, R.id.txt_vehicle_no).equals("SH1234A"));
        assertEquals(main.getString(R.string.day), text(account, R.id.txt_shift));
        assertEquals("Premier", text(account, R.id.txt_taxi_company));

        account.findViewById(R.id.btn_edit).performClick();
        // Edit starts RegistrationProfileActivity. The test starts it from the recorded intent,
        // after setting Prefs.setShowBoarding(false).
        Intent edit = nextStarted(main, RegistrationProfileActivity.class);
        Prefs.setShowBoarding(false);
        final RegistrationProfileActivity form = start(RegistrationProfileActivity.class, edit);
        EditText vehicle = form.findViewById(R.id.txtVehicleNo);
        assertEquals("SH1234A", vehicle.getText().toString());
        vehicle.setText("SH7777K");
        form.findViewById(R.id.btnSave).performClick();
        // Saving finishes the form, and the new vehicle number is stored on the driver record.
        StandIn.waitFor(form::isFinishing);
        assertEquals("SH7777K", StandIn.driver(GUID).getString("vehicle_no"));

        // onResume is called by hand, as returning from the form would call it, and the page
        // fetches the profile again.
        child().onResume();
        StandIn.waitFor(() -> text(account, R.id.txt_vehicle_no).equals("SH7777K"));
    }

    @Test
    public void accountLeftBeforeTheProfileArrivesIsNotFilled() throws Exception {
        openSettings();
        View account;
        // While held, the account page opens and is closed with back before its profile arrives.
        // After release the request is made, but the closed page's fields stay empty.
        StandIn.hold(true);
        try {
            account = openRow(0).getView();
            account.findViewById(R.id.img_back).performClick();
            StandIn.idleFor(0);
            assertNull(child());
        } finally {
            StandIn.hold(false);
        }
        StandIn.waitFor(() -> StandIn.count("GET /api/get_profile_new") > 0);
        StandIn.settle();
        assertEquals("", text(account, R.id.txt_vehicle_no));
    }

    @Test
    public void languageTickShowsTheServersChoiceAndApplyRestartsInTheNewOne() throws Exception {
        openSettings();
        final View language = openRow(2).getView();
        StandIn.waitFor(() -> StandIn.count("GET /api/language_settings") > 0);
        StandIn.settle();
        // English is ticked from the server's language setting.
        assertEquals(View.VISIBLE, language.findViewById(R.id.img_englishtick).getVisibility());

        language.findViewById(R.id.btn_chinese).performClick();
        assertEquals(View.VISIBLE, language.findViewById(R.id.img_chinesetick).getVisibility());
        language.findViewById(R.id.btn_apply).performClick();
        // Apply with a changed language finishes MainActivity, stores zh on the driver record and
        // in LOCAL, and starts MainActivity again. The restarted activity, its tutorial and the
        // boarding screen all use zh resources.
        StandIn.waitFor(main::isFinishing);

        assertEquals("zh", StandIn.driver(GUID).getString("language"));
        assertEquals("zh", Prefs.getPrefs().getString("LOCAL", null));
        Intent restart = nextStarted(main, MainActivity.class);
        MainActivity restarted = start(MainActivity.class, restart);
        assertEquals("zh", restarted.getResources().getConfiguration().locale.getLanguage());
        TutorialActivity tutorial = start(TutorialActivity.class, nextStarted(restarted, TutorialActivity.class));
        assertTrue(Arrays.equals(new int[]{R.drawable.tutorial_home_zh, R.drawable.tutorial_notification_zh},
                TutorialActivityTest.images(tutorial)));
        BoardingActivity boarding = start(BoardingActivity.class, null);
        ImageView onboarding = boarding.findViewById(R.id.img_onboarding);
        assertEquals(R.drawable.onboarding1_zh, shadowOf(onboarding.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void applyWithoutChangeGoesBackAndServerErrorShowsItsAlert() throws Exception {
        openSettings();
        View language = openRow(2).getView();
        StandIn.waitFor(() -> StandIn.count("GET /api/language_settings") > 0);
        StandIn.settle();
        language.findViewById(R.id.btn_apply).performClick();
        // Apply with no change only closes the page; the activity keeps running.
        StandIn.waitFor(() -> child() == null);
        assertFalse(main.isFinishing());

        // With an unknown GUID the language request is refused. The server's message is shown and
        // the page closes.
        Prefs.setGUID("unknown-driver");
        openRow(2);
        StandIn.waitFor(() -> alertMessage() != null);
        assertEquals("Driver not found. Please register again.", alertMessage());
        StandIn.idleFor(0);
        assertNull(child());
    }

    @Test
    public void pushSettingsShowTheServersValuesAndTerminalsDriveTheMasterSwitch() throws Exception {
        JSONArray drivers = StandIn.data().getJSONArray("drivers");
        drivers.getJSONObject(0).put("mute", true);
        StandIn.edit("drivers", drivers);
        StandIn.reset();
        // The local mute is false while the driver record has mute true, so the mute switch has to
        // follow the server.
        Prefs.setMuteNotification(false);
        JSONObject driver = StandIn.driver(GUID);
        openSettings();
        final View push = openRow(3).getView();
        final Switch master = push.findViewById(R.id.swNotification);
        StandIn.waitFor(() -> StandIn.count("GET /api/notification_settings") > 0);
        StandIn.settle();
        assertEquals(driver.getBoolean("notification"), master.isChecked());
        assertEquals(!driver.getBoolean("mute"), ((Switch) push.findViewById(R.id.swMuteNotification)).isChecked());
        assertEquals(View.VISIBLE, push.findViewById(R.id.img_t3tick).getVisibility());

        // Each tap turns a terminal off and saves at once, with no apply: a POST is already
        // recorded. With all four off, the master switch turns off and T3's tick disappears.
        for (int button : new int[]{R.id.btn_terminal1, R.id.btn_terminal2, R.id.btn_terminal3, R.id.btn_terminal4}) {
            push.findViewById(button).performClick();
            StandIn.settle();
        }
        assertFalse(master.isChecked());
        assertEquals(View.GONE, push.findViewById(R.id.img_t3tick).getVisibility());
        assertTrue(StandIn.count("POST /api/notification_settings") > 0);
        assertTrue(StandIn.driver(GUID).getBoolean("mute"));
        // Turning T2 back on is enough to turn the master switch on again.
        push.findViewById(R.id.btn_terminal2).performClick();
        StandIn.settle();
        assertTrue(master.isChecked());

        // Apply closes the page and leaves notification and T2 on, with T1 and T4 off.
        push.findViewById(R.id.btn_apply).performClick();
        StandIn.settle();
        assertNull(child());
        JSONObject saved = StandIn.driver(GUID);
        assertTrue(saved.getBoolean("notification"));
        assertFalse(saved.getBoolean("t1_notification"));
        assertTrue(saved.getBoolean("t2_notification"));
        assertFalse(saved.getBoolean("t4_notification"));
    }

    @Test
    public void tapBeforeTheLastSavesReplyIsAlsoSaved() throws Exception {
        JSONObject driver = StandIn.driver(GUID);
        openSettings();
        final View push = openRow(3).getView();
        StandIn.waitFor(() -> StandIn.count("GET /api/notification_settings") > 0);
        StandIn.settle();
        push.findViewById(R.id.btn_terminal1).performClick();
        // The server has saved T1; its reply waits on the main looper while T2 is tapped.
        long end = System.currentTimeMillis() + 15000;
        // Polls the driver record in real time, for at most 15 seconds, until T1's stored value
        // has flipped. The loop uses Thread.sleep, not the looper, so the reply stays queued while
        // T2 is tapped.
        while (StandIn.driver(GUID).getBoolean("t1_notification") == driver.getBoolean("t1_notification")) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        push.findViewById(R.id.btn_terminal2).performClick();
        StandIn.settle();
        // Both flips stay stored and T2's tick stays hidden, so T1's late reply did not undo the
        // T2 tap.
        assertEquals(!driver.getBoolean("t1_notification"), StandIn.driver(GUID).getBoolean("t1_notification"));
        assertEquals(!driver.getBoolean("t2_notification"), StandIn.driver(GUID).getBoolean("t2_notification"));
        assertEquals(View.GONE, push.findViewById(R.id.img_t2tick).getVisibility());
    }

    @Test
    public void termsAndAboutOpenTheirPagesWithABackButton() {
        // With LOCAL set to ms, terms load the _en page while about loads the _my page, as the two
        // URLs below show.
        Prefs.getPrefs().edit().putString("LOCAL", "ms").commit();
        openSettings();
        View terms = openRow(5).getView();
        assertEquals("https://static.example/public/html/taxi/eula_en.html",
                shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(main.getString(R.string.setting_term), text(terms, R.id.lblActionBarTitle));
        terms.findViewById(R.id.img_back).performClick();
        StandIn.idleFor(0);
        assertNull(child());

        View about = openRow(6).getView();
        assertEquals("https://static.example/public/html/taxi/about_the_app_my.html",
                shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, about.findViewById(R.id.img_back).getVisibility());
    }

    @Test
    public void logoutTurnsNotificationsOffClearsTheDriverAndOpensRegistration() throws Exception {
        openSettings();
        // LOCAL zh and T2 off are set first, so the asserts show logout resets LOCAL to en and T2
        // notification to true.
        Prefs.getPrefs().edit().putString("LOCAL", "zh").commit();
        Prefs.setT2Notification(false);
        settings.getView().findViewById(R.id.btn_logout).performClick();
        // Logout turns notifications off on the driver record, clears the GUID and starts
        // RegistrationProfileActivity.
        StandIn.waitFor(main::isFinishing);

        JSONObject driver = StandIn.driver(GUID);
        assertFalse(driver.getBoolean("notification"));
        assertFalse(driver.getBoolean("t1_notification"));
        assertNull(Prefs.getGUID());
        assertTrue(Prefs.getT2Notification());
        assertEquals("en", Prefs.getPrefs().getString("LOCAL", null));
        assertEquals(RegistrationProfileActivity.class.getName(),
                nextStarted(main, RegistrationProfileActivity.class).getComponent().getClassName());
    }

    @Test
    public void logoutRefusedByTheServerShowsAlertAndKeepsTheDriver() throws Exception {
        openSettings();
        // With an unknown GUID the server refuses logout; the GUID is kept and the activity stays
        // open.
        Prefs.setGUID("unknown-driver");
        settings.getView().findViewById(R.id.btn_logout).performClick();
        StandIn.waitFor(() -> alertMessage() != null);
        assertEquals("Driver not found. Please register again.", alertMessage());
        assertEquals("unknown-driver", Prefs.getGUID());
        assertFalse(main.isFinishing());
    }
}
