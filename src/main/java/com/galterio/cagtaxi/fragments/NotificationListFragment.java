/*
 * Shows the user's notification history as a paged list with pull-to-refresh. onCreate builds the
 * web-service helper and the adapter and asks for page 1 before any view exists. Each reply is
 * parsed in NotificationListener, appended to datas and handed to the adapter, which is also told
 * whether to offer loading more. Reaching the end calls onLoadMoreRequested, which advances page
 * and fetches again. A swipe resets datas and page to 1, so the next reply starts a fresh list.
 */
package com.galterio.cagtaxi.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.adapter.NotificationAdapter;
import com.galterio.cagtaxi.helpers.Helpers;
import com.galterio.cagtaxi.helpers.Prefs;
import com.galterio.cagtaxi.helpers.WSHelper.WSHelper;
import com.galterio.cagtaxi.helpers.WSHelper.WSListener;
import com.galterio.cagtaxi.models.Notification;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListFragment extends Fragment implements NotificationAdapter.RequestLoadMoreListener {

	private RecyclerView lst_notifications;
	private NotificationAdapter notificationAdapter;
	/**
	 * Accumulates the parsed notifications across pages; null until the first non-empty reply, and
	 * replaced by an empty list on refresh.
	 */
	ArrayList<Notification> datas;
	private TextView lblActionBarTitle;

	private View view;

	private WSHelper helper;
	private WSListener listener;
	private SwipeRefreshLayout swiperefresh;

	/**
	 * 1-based page number sent with the next request; incremented by load-more and reset to 1 on
	 * refresh.
	 */
	private int page = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		page = 1;
		helper = new WSHelper("Notification");

		notificationAdapter = new NotificationAdapter(this);
		notificationAdapter.setOnRequestLoadMoreListener(this);

		// The first page is requested here, before the view exists; the adapter created above is
		// attached to the list later in onCreateView.
		loadData();
	}

	private void loadData() {
		listener = new NotificationListener(getActivity());
		helper.getNotificationHistory(listener, Prefs.getGUID(), page, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		view = inflater.inflate(R.layout.fragment_notification_list, container, false);
		lst_notifications = (RecyclerView) view.findViewById(R.id.lst_notifications);
		lst_notifications.setLayoutManager(new LinearLayoutManager(getActivity()));
		lst_notifications.setAdapter(notificationAdapter);

		swiperefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
		swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Replacing datas makes the refresh reply the whole list; the adapter keeps
				// showing the old items until that reply arrives.
				datas = new ArrayList<Notification>();
				page = 1;
				loadData();
			}
		});

		lblActionBarTitle = (TextView)view.findViewById(R.id.lblActionBarTitle);
		lblActionBarTitle.setText(R.string.tab_notifications_title);

		FlurryAgent.logEvent("View [NotificationList] loaded");

		return view;
	}

	@Override
	public void onLoadMoreRequested() {
		// Only the counter moves here; the reply appends to datas, so the new page is added after
		// the items already shown.
		page++;
		loadData();
	}

	private class NotificationListener extends WSListener {

		public NotificationListener(Context context) {
			super(context);
		}

		@Override
		public void onGetNotificationHistory(JSONArray jsonArray){
			try {

				// The spinner is stopped first so it also stops when the reply has no results and
				// the method returns early.
				if(swiperefresh.isRefreshing()){
					swiperefresh.setRefreshing(false);
				}

				// The page comes wrapped in the first array element, as
				// [{"results":[...],"next":...}]; a "next" equal to the string "null" closes
				// load-more.
				JSONObject objTmp 	= jsonArray.getJSONObject(0);
				JSONArray results 	= objTmp.optJSONArray("results");
				boolean hasNext 	= objTmp.optString("next").equals("null") ? false : true;

				if (results == null)
					results = new JSONArray();

				// An empty page leaves both the list and the load-more state as they were.
				if (results.length() == 0)
					return;

				if (datas == null)
					datas = new ArrayList<Notification>();

				// Every field is read with a get method, so a missing or mistyped key throws
				// JSONException and abandons the rest of the page; items parsed before it stay in
				// datas.
				for(int i=0; i<results.length(); i++){
					JSONObject objItem = results.getJSONObject(i);

					Notification notification = new Notification();
					notification.setId(objItem.getInt("id"));
					notification.setContent(objItem.getString("content"));
					notification.setTitle(objItem.getString("title"));
					notification.setTimestamp(objItem.getString("timestamp"));
					notification.setHighlight(objItem.getBoolean("highlight"));
					notification.setIcon_url(objItem.getString("icon"));

					datas.add(notification);
				}

				// The adapter receives the whole accumulated list each time, and
				// openLoadMore(hasNext) decides whether reaching the end calls onLoadMoreRequested
				// again.
				notificationAdapter.setData(datas);
				notificationAdapter.openLoadMore(hasNext);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e){
				Log.e("Notification", "Error listing down notification");
			}
		}

		@Override
		public void onWSError(String message, String wsName) {
			// The null check covers an error that arrives before onCreateView has looked up the
			// layout.
			if(swiperefresh != null && swiperefresh.isRefreshing())
				swiperefresh.setRefreshing(false);

			super.onWSError(message, wsName);
			Helpers.showSimpleDialogAlert(getContext(), message);
		}
	}
}
