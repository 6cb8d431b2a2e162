/*
 * Tests the push message service. A message with taxi_needed terminals shows a timed alert over
 * the screen in front and blurs that screen, other messages go to a notification, and a new token
 * is stored and sent. push builds a data bundle with the message and, when taxiNeeded is not null,
 * the extra JSON filled from EXTRA, then hands it to a freshly created service. shown reads
 * notification id 0, and taxiNeededAlert waits until the latest dialog holds the terminal layout.
 */
package com.galterio.cagtaxi.fcmservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galterio.cagtaxi.AppTest;
import com.galterio.cagtaxi.CAGTaxi;
import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.StandIn;
import com.galterio.cagtaxi.activities.MainActivity;
import com.galterio.cagtaxi.activities.RegistrationActivity;
import com.galterio.cagtaxi.helpers.Prefs;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

public class MyFirebaseMessagingServiceTest extends AppTest {

    /**
     * Each array has four entries read by terminal, with T1 at index 0. T2 therefore gets 8 taxis
     * in queue and the 09:02 timestamp. The %s takes the raw JSON list of terminals, for example
     * ["T2","T4"] or [].
     */
    private static final String EXTRA = "{\"taxi_in_queue\":[5,8,3,0],\"arrival_flights\":[2,4,6,8],"
            + "\"taxi_needed\":%s,\"last_activated_ts\":[\"2026-12-17T09:01:00+0800\",\"2026-12-17T09:02:00+0800\","
            + "\"2026-12-17T09:03:00+0800\",\"2026-12-17T09:04:00+0800\"]}";

    /** Plays the push server: a new service instance receives one data message (null: without extra). */
    private static void push(String message, String taxiNeeded) {
        Bundle data = new Bundle();
        data.putString("message", message);
        // Without taxiNeeded the bundle has no extra key at all, the case of a plain message.
        if (taxiNeeded != null) {
            data.putString("extra", String.format(EXTRA, taxiNeeded));
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }

    private static Notification shown() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing is posted under id 0, which is how the tests check that no
        // notification shows.
        return shadowOf(manager).getNotification(0);
    }

    /** With a screen of the app in front, pushes taxi_needed for these terminals; returns the alert. */
    private static Dialog taxiNeededAlert(String terminals) throws Exception {
        push("Taxis needed", terminals);
        // Looking for layout_t1 as well keeps an earlier dialog, such as a flight list, from being
        // taken for the alert.
        StandIn.waitFor(() -> latestDialog(Dialog.class) != null
                && latestDialog(Dialog.class).findViewById(R.id.layout_t1) != null);
        return latestDialog(Dialog.class);
    }

    /** The blur lies over the view in place: one more child of its full size, beside what was there. */
    private static void blurredInPlace(ViewGroup view) {
        // Exactly two children, both as tall as the view, show that the blur was added once and
        // covers the view.
        assertEquals(2, view.getChildCount());
        assertEquals(view.getHeight(), view.getChildAt(0).getHeight());
        assertEquals(view.getHeight(), view.getChildAt(1).getHeight());
    }

    @Test
    public void taxiNeededPushInFrontShowsEachTerminalUntilTenSecondsPass() throws Exception {
        ViewGroup screen = startMain().findViewById(R.id.main_view);
        Dialog alert = taxiNeededAlert("[\"T2\",\"T4\"]");
        blurredInPlace(screen);

        // Only terminals named in taxi_needed are visible: T1 is gone while T4 shows.
        assertEquals(View.GONE, alert.findViewById(R.id.layout_t1).getVisibility());
        assertEquals(View.VISIBLE, alert.findViewById(R.id.layout_t4).getVisibility());
        assertEquals("8", ((TextView) alert.findViewById(R.id.txt_t2_taxi_count)).getText().toString());
        // The expected time is formatted in the default zone from the server timestamp, so the
        // check holds whatever zone the test runs in.
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ENGLISH);
        assertEquals(new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(server.parse("2026-12-17T09:02:00+0800")),
                ((TextView) alert.findViewById(R.id.txt_t2_timestamp)).getText().toString());
        // With the alert in front, no notification is posted for the same push.
        assertNull(shown());

        // After ten seconds the alert is closed and the blur is removed, leaving the main view
        // with one child.
        StandIn.idleFor(10000);
        assertFalse(alert.isShowing());
        assertEquals(1, screen.getChildCount());
    }

    @Test
    public void tapClosesTheTaxiNeededDialog() throws Exception {
        startMain();
        Dialog alert = taxiNeededAlert("[\"T1\"]");
        ((View) alert.findViewById(R.id.layout_t1).getParent()).performClick();
        assertFalse(alert.isShowing());
    }

    @Test
    public void taxiNeededOverAFlightListBlursTheList() throws Exception {
        MainActivity main = startMain();
        // Tapping the first terminal on page 0 opens a flight list dialog. The alert then blurs
        // that list, not the main view, whose child count stays at one.
        page(main, 0).getView().findViewById(R.id.layout_terminal1).performClick();
        ViewGroup flights = latestDialog(Dialog.class).findViewById(R.id.view_flightinfo);
        StandIn.idleFor(0);
        Dialog alert = taxiNeededAlert("[\"T1\"]");
        blurredInPlace(flights);
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.main_view)).getChildCount());

        // Dismissing the alert must take the blur off the list as well.
        alert.dismiss();
        StandIn.idleFor(0);
        assertEquals(1, flights.getChildCount());
    }

    @Test
    public void backgroundPushesStackInOneNotificationUntilAScreenResumes() throws Exception {
        push("First notice", "[]");
        push("Second notice", "[]");
        Notification notification = shown();
        // The title's count comes from both pushes, and the text lines keep them in arrival order.
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).startsWith("2 new "));
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).endsWith(" notifications"));
        assertEquals("[First notice, Second notice]",
                Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));

        // Even with the in-memory list cleared, the third push still reaches 3 new. The count
        // therefore does not rest on that list alone; the noti_messages entry in the
        // Authentication preferences, emptied below, also holds the messages.
        CAGTaxi.getInstance().noti_messages.clear();
        push("Third notice", "[]");
        assertTrue(shown().extras.getString(Notification.EXTRA_TITLE).startsWith("3 new "));

        // Any screen coming up, here registration, removes the notification and empties both the
        // stored and the in-memory messages.
        Robolectric.buildActivity(RegistrationActivity.class).setup();
        assertNull(shown());
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("Authentication", 0)
                .getString("noti_messages", null));
        assertTrue(CAGTaxi.getInstance().noti_messages.isEmpty());
    }

    @Test
    public void pushInFrontWithoutTaxiNeededAlsoNotifies() {
        startMain();
        // With a screen in front but an empty taxi_needed list, or no extra at all, the message
        // becomes the notification text rather than an alert.
        push("Queue is normal again", "[]");
        assertEquals("Queue is normal again", shown().extras.getString(Notification.EXTRA_TEXT));
        push("Plain notice", null);
        assertEquals("Plain notice", shown().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newTokenIsStoredAndSentToTheServer() throws Exception {
        // The GUID is stored first so that the new token can be sent for that driver. The token
        // must be saved in Prefs and reach the record under GUID.
        Prefs.setGUID(GUID);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("new-device-token");
        assertEquals("new-device-token", Prefs.getFCMToken());
        StandIn.waitFor(() -> "new-device-token".equals(StandIn.driver(GUID).getString("token")));
    }
}
