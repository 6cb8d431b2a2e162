/*
 * Tests the notification history page, opened through the fourth bottom button (index 3) of
 * MainActivity. Binding the last row of the list makes it fetch the next page of history from
 * StandIn, and a swipe refresh goes back to the first page. With no notifications the list shows a
 * single placeholder row.
 */
package com.galterio.cagtaxi.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galterio.cagtaxi.AppTest;
import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.StandIn;
import com.galterio.cagtaxi.activities.MainActivity;

import org.json.JSONArray;
import org.junit.Test;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class NotificationListFragmentTest extends AppTest {

    private View page;

    /**
     * Also sets page, which the refresh lookup reads, so this runs before page is used.
     */
    private RecyclerView openInfo() {
        MainActivity main = startMain();
        ((ViewGroup) main.findViewById(R.id.linButtons)).getChildAt(3).performClick();
        page = page(main, 3).getView();
        return page.findViewById(R.id.lst_notifications);
    }

    /** Binds a row as the list does when it comes into view. */
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void historyLoadsPageByPageUntilTheLastAndRefreshStartsAgain() throws Exception {
        final RecyclerView list = openInfo();
        // The count steps 11, 21, 25: binding row 10 and then row 20, each the last row, loads
        // another page, for three GETs in all.
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 11);
        View first = row(list, 0);
        assertEquals("Notice 1: taxi queue update", ((TextView) first.findViewById(R.id.lbl_content)).getText().toString());
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ENGLISH);
        // The timestamp is the server time shown in the default time zone as dd MMM yyyy HH:mm.
        assertEquals(new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH).format(server.parse("2026-12-17T20:15:00+0800")),
                ((TextView) first.findViewById(R.id.lbl_timestamp)).getText().toString());

        row(list, 10);
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 21);
        row(list, 20);
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 25);
        assertEquals(3, StandIn.count("GET /api/notification_history"));

        SwipeRefreshLayout swipe = page.findViewById(R.id.swiperefresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Refresh drops back to the first page's 11 items.
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 11);
    }

    @Test
    public void noNotificationsShowThePlaceholder() throws Exception {
        StandIn.edit("notifications", new JSONArray());
        final RecyclerView list = openInfo();
        StandIn.waitFor(() -> StandIn.count("GET /api/notification_history") == 1);
        // settle lets the one reply be applied before the count is read.
        StandIn.settle();
        // An empty history still gives one item: the placeholder row, with non_data_text visible.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.non_data_text).getVisibility());
    }
}
