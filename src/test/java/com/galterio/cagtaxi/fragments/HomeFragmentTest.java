/*
 * Tests the home page of MainActivity (page 0) against StandIn data. It covers each terminal's
 * taxi and flight counts, tile colours, the need-taxi banners and the maintenance line, and the
 * latest update time. It also covers fetching again when the time is tapped and once a minute,
 * combined and hidden terminals, and the important-message banner and its dialog. Last come the
 * notification bell and a terminal's flight list dialog. terminal changes one record of the
 * taxi_queue array before or during a test. text and background read views of the page that
 * openHome opens, so openHome must run first.
 */
package com.galterio.cagtaxi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galterio.cagtaxi.AppTest;
import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.StandIn;
import com.galterio.cagtaxi.activities.MainActivity;
import com.galterio.cagtaxi.helpers.CustomTabsURLSpan;
import com.galterio.cagtaxi.helpers.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class HomeFragmentTest extends AppTest {

    private MainActivity main;
    private View home;

    private void openHome() {
        main = startMain();
        home = page(main, 0).getView();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private int background(int id) {
        // Only for views whose background is a ColorDrawable; any other background makes the cast
        // throw.
        return ((ColorDrawable) home.findViewById(id).getBackground()).getColor();
    }

    /** Changes fields of one terminal in the stand-in's taxi queue. */
    private static void terminal(int terminal, Object... keyValues) throws Exception {
        JSONArray queue = StandIn.data().getJSONArray("taxi_queue");
        // Terminals are numbered from 1, so terminal 3 is index 2. keyValues alternates keys and
        // values: ("combine_with", "T3", "taxi_in_queue", "4") puts two fields, and an odd count
        // would read past the end.
        JSONObject record = queue.getJSONObject(terminal - 1);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.put((String) keyValues[i], keyValues[i + 1]);
        }
        StandIn.edit("taxi_queue", queue);
    }

    @Test
    public void queueShowsCountsColoursBannersMaintenanceAndLatestTime() throws Exception {
        openHome();
        // Waiting for terminal 1's count means the queue reply has been applied before the other
        // fields are read.
        StandIn.waitFor(() -> text(R.id.t1_taxi).equals("12"));

        assertEquals("5", text(R.id.t1_flight));
        assertEquals("3", text(R.id.t2_taxi));
        assertEquals("9", text(R.id.t2_flight));
        assertEquals(main.getColor(R.color.unselectedcolor), background(R.id.layout_terminal1));
        assertEquals(main.getColor(R.color.prgressred), background(R.id.layout_terminal2));
        assertEquals("T2 needs taxis now", text(R.id.txt_taxineededt2));
        assertEquals(View.VISIBLE, home.findViewById(R.id.taxineededt2view).getVisibility());
        assertEquals(main.getColor(R.color.waiting_time_orange), background(R.id.layout_terminal3));
        assertEquals("Passengers at T3 wait over 10 minutes", text(R.id.txt_taxineededt3));
        assertEquals(View.GONE, home.findViewById(R.id.taxineededt1view).getVisibility());
        // Only T4 is under maintenance in the start data; the next test adds T1 and T3 to the same
        // line.
        assertEquals("T4 taxi count under maintenance", text(R.id.txt_undermaintenance));

        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ENGLISH);
        // The server time carries its own offset and is formatted as HH:mm in the default time
        // zone, so the expected text follows the machine's zone.
        String latest = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(server.parse("2026-12-17T09:30:00+0800"));
        assertEquals(latest, text(R.id.timestamp));
    }

    @Test
    public void tappingTheTimeAndEachMinuteAskAgain() throws Exception {
        openHome();
        StandIn.waitFor(() -> text(R.id.t1_taxi).equals("12"));

        // A count of "---" marks a terminal under maintenance. With T1 and T3 set that way, the
        // line becomes "T1, T3 and T4 taxi count under maintenance".
        terminal(1, "taxi_in_queue", "---");
        terminal(3, "taxi_in_queue", "---");
        // Tapping the time fetches the queue again at once.
        home.findViewById(R.id.timestamp).performClick();
        StandIn.waitFor(() -> text(R.id.txt_undermaintenance).equals("T1, T3 and T4 taxi count under maintenance"));

        terminal(1, "taxi_in_queue", "31");
        // After 59 seconds the page still shows "---", so no timed fetch has run yet. Another 1.5
        // seconds passes the one-minute mark, and 31 appears.
        StandIn.idleFor(59000);
        StandIn.settle();
        assertEquals("---", text(R.id.t1_taxi));
        StandIn.idleFor(1500);
        StandIn.waitFor(() -> text(R.id.t1_taxi).equals("31"));
    }

    @Test
    public void combinedT1AndT3ShowAsOneTileAndHiddenTerminalsDisappear() throws Exception {
        // T3 is the parent of the T1/T3 pair. The combined tile shows T3's count of 7 in the
        // t1_taxi view and the label "T3", and it hides T3's own info row. hide_terminal hides
        // T2's row, while T4's stays visible.
        terminal(1, "combine_with", "T3", "taxi_in_queue", "4");
        terminal(3, "combine_with", "T1", "parent", true, "taxi_in_queue", "7");
        terminal(2, "hide_terminal", true);
        openHome();
        StandIn.waitFor(() -> text(R.id.t1_taxi).equals("7"));

        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_terminal_combine).getVisibility());
        assertEquals("T3", text(R.id.txt_terminal_combine));
        assertEquals(View.GONE, home.findViewById(R.id.layout_terminal3_info).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_terminal2_info).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_terminal4_info).getVisibility());
    }

    @Test
    public void importantMessageBannerOpensNoticeWithImage() throws Exception {
        openHome();
        // The banner turns visible once important_message is applied, taking its title, message
        // and background colour from that object.
        StandIn.waitFor(() -> home.findViewById(R.id.importantMsgView).getVisibility() == View.VISIBLE);
        JSONObject message = StandIn.data().getJSONObject("important_message");
        assertEquals(message.getString("title"), text(R.id.txtImportantMsgTitle));
        assertEquals(message.getString("message"), text(R.id.txtImportantMsg));
        assertEquals(Color.parseColor("#1A3B6E"), background(R.id.importantMsgView));
        // On the dark background the message text is white; once the background is set to white,
        // the text takes the selectedcolor, as checked at the end.
        assertEquals(Color.WHITE, ((TextView) home.findViewById(R.id.txtImportantMsg)).getCurrentTextColor());

        home.findViewById(R.id.importantMsgView).performClick();
        // idleFor(0) runs the work posted by the tap, so the notice dialog exists.
        StandIn.idleFor(0);
        Dialog notice = latestDialog(Dialog.class);
        assertEquals(message.getString("title"), ((TextView) notice.findViewById(R.id.txt_title)).getText().toString());
        TextView text = notice.findViewById(R.id.txt_notice);
        assertEquals(message.getString("message"), text.getText().toString());
        assertEquals("https://ws.infohost.example/notices",
                ((Spanned) text.getText()).getSpans(0, text.length(), CustomTabsURLSpan.class)[0].getURL());
        final ImageView picture = notice.findViewById(R.id.img_popup_notice);
        // Picasso's dispatcher hands on finished pictures in timed batches, so the clock runs on.
        StandIn.waitFor(() -> {
            StandIn.idleFor(250);
            // Done once the loaded bitmap is as wide as the ImageView.
            return ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == picture.getWidth();
        });

        StandIn.edit("important_message", message.put("background", "#FFFFFF"));
        // Tapping the time fetches again, so the new background reaches the banner.
        home.findViewById(R.id.timestamp).performClick();
        StandIn.waitFor(() -> background(R.id.importantMsgView) == Color.WHITE);
        assertEquals(main.getColor(R.color.selectedcolor), ((TextView) home.findViewById(R.id.txtImportantMsg)).getCurrentTextColor());
    }

    @Test
    public void bellSendsTheInverseAndFollowsTheServersAnswer() throws Exception {
        openHome();
        ImageView bell = home.findViewById(R.id.img_notification);
        assertEquals(R.drawable.ic_notifications_on, shadowOf(bell.getDrawable()).getCreatedFromResId());

        bell.performClick();
        // The tap sends the opposite of the current state. The test waits for Prefs to turn off,
        // then checks that the driver record stored false and the icon is the off drawable.
        StandIn.waitFor(() -> !Prefs.getNotification());
        assertFalse(StandIn.driver(GUID).getBoolean("notification"));
        assertEquals(R.drawable.ic_notifications_off, shadowOf(bell.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void terminalTileOpensItsFlightListWithRefreshAndLoadMore() throws Exception {
        JSONArray data = StandIn.data().getJSONArray("flights");
        // Flight index 1 becomes Delayed, so its row hides the status image while row 0 keeps the
        // green one.
        data.getJSONObject(1).put("status", "Delayed");
        StandIn.edit("flights", data);
        openHome();
        home.findViewById(R.id.layout_terminal1).performClick();
        Dialog flights = latestDialog(Dialog.class);
        final ListView list = flights.findViewById(R.id.lstArrival);
        assertEquals(main.getString(R.string.terminal1), ((TextView) flights.findViewById(R.id.txt_terminal)).getText().toString());
        // The first load fills 30 rows; load more brings the list to 40 and hides its button.
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 30);

        // Row 0 is built from null, then passed back as convertView for row 1, so the reused view
        // must be updated, including hiding imgStatus.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("06:00", ((TextView) row.findViewById(R.id.lblTime)).getText().toString());
        // The origin and each via stop are shown on separate lines.
        assertEquals("Sydney\nvia Hong Kong\nvia Kuala Lumpur", ((TextView) row.findViewById(R.id.lblFrom)).getText().toString());
        assertEquals("SQ 100", ((TextView) row.findViewById(R.id.lbl_flightnumber)).getText().toString());
        assertEquals(R.drawable.green, shadowOf(((ImageView) row.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId());
        View delayed = list.getAdapter().getView(1, row, list);
        assertEquals(View.GONE, delayed.findViewById(R.id.imgStatus).getVisibility());

        int asked = StandIn.count("GET /api/get_flight_list");
        SwipeRefreshLayout swipe = flights.findViewById(R.id.swiperefresh);
        // The listener is read from SwipeRefreshLayout's private mListener field by reflection and
        // called as a swipe would call it; exactly one more GET must follow.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        StandIn.waitFor(() -> StandIn.count("GET /api/get_flight_list") == asked + 1);

        View loadMore = flights.findViewById(R.id.btn_loadmore);
        loadMore.performClick();
        StandIn.waitFor(() -> list.getAdapter().getCount() == 40);
        assertEquals(View.GONE, loadMore.getVisibility());
    }
}
