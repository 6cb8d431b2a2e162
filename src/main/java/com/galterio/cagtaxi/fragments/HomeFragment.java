/*
 * Shows a live taxi-queue dashboard for four terminals, plus an important-notice banner,
 * flight-arrival lists and a taxi-needed popup. A 60 s handler loop (timedTask) starts two
 * WSHelper requests, and HomeWSListener callbacks redraw the rows from the returned JSON. The
 * callbacks and the dialogs share fields: obj1–obj4, _terminal, counter and the dialog references.
 * The handler carries the poll and the dismiss timers, so clearHandler must run before timedTask
 * is posted again. Guava EventBus events arrive on another thread and reach the UI through the
 * same handler.
 */
package com.galterio.cagtaxi.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.activities.RegistrationActivity;
import com.galterio.cagtaxi.activities.TutorialActivity;
import com.galterio.cagtaxi.adapter.ArrivalAdapter;
import com.galterio.cagtaxi.events.EventPublisher;
import com.galterio.cagtaxi.events.GeneralEvents;
import com.galterio.cagtaxi.helpers.Helpers;
import com.galterio.cagtaxi.helpers.LinkTransformationMethod;
import com.galterio.cagtaxi.helpers.Prefs;
import com.galterio.cagtaxi.helpers.WSHelper.WSHelper;
import com.galterio.cagtaxi.helpers.WSHelper.WSListener;
import com.galterio.cagtaxi.models.TaxiNeededTerminal;
import com.flurry.android.FlurryAgent;
import com.google.common.eventbus.Subscribe;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields are filled by addWidgets, which onCreateView calls right after inflating, so
 * every other method assumes they are non-null.
 */
public class HomeFragment extends Fragment {
    private View view;
    private TextView t1_taxi, t2_taxi, t3_taxi, t4_taxi;
    private TextView t1_flight, t2_flight, t3_flight, t4_flight;
    private View separator_1, separator_2, separator_3;
    private TextView timestamp, flighttimestamp;
    private ImageView img_notification;
    private ImageView img_taxineededt1, img_taxineededt2, img_taxineededt3, img_taxineededt4;
    private TextView txt_terminal_combine, txt_t1, txt_t2, txt_t3, txt_t4, txt_taxineededt1, txt_taxineededt2, txt_taxineededt3, txt_taxineededt4, txt_undermaintenance;
    LinearLayout taxineededt1view, taxineededt2view, taxineededt3view, taxineededt4view, undermaintenanceview;
    /**
     * Terminal (1–4) whose arrivals the flight dialog shows; OnArrivalFlightClicked sets it before
     * showDialog reads it in its switch and in every getFlightList call.
     */
    private int _terminal;
    /**
     * Last taxi-queue array received; onGetTaxiQueueReceived replaces it on each poll.
     */
    private JSONArray data;
    /**
     * Latest record for terminal 1 from the current poll. preparePredefinedObj fills obj1–obj4,
     * and each is null when that terminal is absent from the array.
     */
    private JSONObject obj1;
    private JSONObject obj2;
    private JSONObject obj3;
    private JSONObject obj4;
    private RelativeLayout layout_terminal1, layout_terminal_combine, layout_terminal2, layout_terminal3, layout_terminal4;
    private LinearLayout layout_terminal1_info, layout_terminal2_info, layout_terminal3_info, layout_terminal4_info;
    Dialog dialogFlightInfo;
    Dialog dialogTaxineeded;
    Dialog dialogImportantNotice;
    private ListView lstArrival;
    private TextView txt_title;
    private TextView txt_terminal;
    private ImageView img_terminal;
    private ImageView img_back;
    private LinearLayout btn_close;
    private TextView txt_home_title;
    private ImageView img_logo;
    /**
     * Each request gets a new helper object; the taxi-queue field is set back to null when its
     * result arrives.
     */
    private WSHelper wsGetTaxiQueue = null;
    private WSHelper wsGetImportantMsg = null;
    private WSHelper wsRespond = null;
    private WSHelper wsSetNotificationStatus = null;
    private SwipeRefreshLayout swiperefresh;
    private Button btnLoadMore;
    private String prevImportantNotice = "";
    /**
     * Count passed to getFlightList: showDialog resets it to 30, Load more raises it to 60, and
     * populateFlightInfo hides the button once it is 60.
     */
    int counter = 30;
    LinearLayout importantMsgView;
    TextView txtImportantMsg,txtImportantMsgTitle;
    ImageView imgImportantMsg;
    private ImageLoader imLoader;

    /**
     * Created on the thread that constructs the fragment, so posted runnables run on the UI
     * thread; every UI update from the event thread goes through it.
     */
    Handler handler = new Handler();
    /**
     * Inflates the layout, binds widgets, joins the event bus, sets up the image loader, zeroes
     * the counts and may open the home tutorial; polling starts later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        addWidgets();
        // Registration lets onShowTaxiNeededDialog receive events; onDestroy undoes it.
        EventPublisher.getInstance().register(this);
        // Images are cached in memory and on disk and stretched to the exact view size; the banner
        // icon in onGetImportantMessage is loaded with these defaults.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();

        ImageLoaderConfiguration newconfig = new ImageLoaderConfiguration.Builder(getActivity())
                .diskCacheSize(50 * 1024 * 1024) // 50 MiB
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(newconfig);
        imLoader = ImageLoader.getInstance();
        // Placeholders shown until the first taxi-queue response arrives.
        t1_flight.setText("0");
        t2_flight.setText("0");
        t3_flight.setText("0");
        t4_flight.setText("0");
        t1_taxi.setText("0");
        t2_taxi.setText("0");
        t3_taxi.setText("0");
        t4_taxi.setText("0");

        // A fragment instance can rebuild its view while a respond or notification request it
        // started is still pending; such a helper is given a listener built on the current
        // activity.
        if (wsRespond != null) {
            wsRespond.resumeActivity(new HomeWSListener(getActivity()));
        }

        if (wsSetNotificationStatus != null) {
            wsSetNotificationStatus.resumeActivity(new HomeWSListener(getActivity()));
        }

        // tutorials
        SharedPreferences preferences = getActivity().getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        // The key defaults to true, so the tutorial opens on every view creation until something
        // else stores false under "home" in the "tutorial" preferences.
        boolean showHome = preferences.getBoolean("home", true);

        if (showHome) {
            Intent intent = new Intent(getActivity(), TutorialActivity.class);
            intent.putExtra("type", "home");
            startActivity(intent);
        }

        FlurryAgent.logEvent("View [Home] loaded");

        return view;
    }

    /**
     * clearHandler runs first so that a resume never leaves two timedTask chains posting.
     */
    @Override
    public void onResume() {
        super.onResume();
        clearHandler();


        // post rather than postDelayed, so the first poll runs at once and the next comes 60 s
        // later.
        handler.post(timedTask);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Stopping the poll and closing both popups keeps callbacks and dialogs from outliving the
     * visible fragment.
     */
    @Override
    public void onPause() {
        super.onPause();

        clearHandler();
        dismissDialog();
        dismissImportantNoticeDialog();
    }

    /**
     * In a pager this is called as the page becomes visible or hidden: hidden stops polling,
     * visible restarts it at once with a single chain.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser) {
            clearHandler();
        }
        else {
            clearHandler();
            handler.post(timedTask);
        }

        // The notification preference may have changed elsewhere, so the bell icon is redrawn; the
        // null check covers calls made before onCreateView.
        if (img_notification != null) {
            setNotificationIcon(Prefs.getNotification());
        }
    }

    /**
     * Pairs with the register call in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        EventPublisher.getInstance().unregister(this);
    }

    /**
     * Called by the event bus, possibly off the UI thread; the Dialog work must not run here.
     */
    @Subscribe
    public void onShowTaxiNeededDialog(GeneralEvents.ShowTaxiNeededDialog dialog) {
        // The event carries the terminals to list, and ShowTaxiNeededDialogTask hands them to
        // showTaxiNeededDialog through the handler.
        new Thread(new ShowTaxiNeededDialogTask(dialog.getTaxiNeededTerminal())).start();
    }

    /**
     * Carries the list into a worker thread whose only job is to post the dialog call onto the
     * handler.
     */
    class ShowTaxiNeededDialogTask implements Runnable {
        final List<TaxiNeededTerminal> list_TaxiNeeded;

        ShowTaxiNeededDialogTask(List<TaxiNeededTerminal> list_TaxiNeeded) {
            this.list_TaxiNeeded = list_TaxiNeeded;
        }

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showTaxiNeededDialog(list_TaxiNeeded);
                }
            });
        }
    }

    /**
     * Removes the poll and both auto-dismiss timers, so none of them fires after pause or while
     * the page is hidden.
     */
    private void clearHandler() {
        handler.removeCallbacks(null);
        handler.removeCallbacks(timedTask);
        handler.removeCallbacks(dismissTaxiNeededTask);
        handler.removeCallbacks(dismissImportantNoticeTask);
    }

    /**
     * Clearing the reference matters: showTaxiNeededDialog and the dismiss listener compare
     * against dialogTaxineeded to tell the current dialog from an old one.
     */
    private void dismissDialog() {
        if (dialogTaxineeded != null) {
            dialogTaxineeded.dismiss();
            dialogTaxineeded = null;
        }
    }

    private void dismissImportantNoticeDialog() {
        if (dialogImportantNotice != null) {
            dialogImportantNotice.dismiss();
            dialogImportantNotice = null;
        }
    }

    /**
     * Polling loop: it starts the taxi-queue and important-message requests with a listener bound
     * to the live activity, then reposts itself.
     */
    Runnable timedTask = new Runnable(){

        @Override
        public void run() {
            FragmentActivity activity = getActivity();

            // While detached there is no activity to build a listener on, so the request is
            // skipped but the loop keeps running.
            if (activity != null) {
                wsGetTaxiQueue = new WSHelper("wsGetTaxiQueue");
                wsGetTaxiQueue.getTaxiQueue(new HomeWSListener(activity), false,false);
                wsGetImportantMsg = new WSHelper("wsGetImportantMsg");
                wsGetImportantMsg.getImportantMessage(new HomeWSListener(activity), false,false);

            }
            // It reposts whether or not the requests went out, so only clearHandler stops the
            // loop.
            handler.postDelayed(timedTask, 60000); // every 60 seconds
        }
    };

    /**
     * Posted with a 10 s delay by showTaxiNeededDialog to close the popup if the user has not.
     */
    Runnable dismissTaxiNeededTask = new Runnable(){

        @Override
        public void run() {
            dismissDialog();
        }
    };

    /**
     * Runs dismissImportantNoticeDialog when posted; clearHandler removes it along with the other
     * timers.
     */
    Runnable dismissImportantNoticeTask = new Runnable(){

        @Override
        public void run() {
            dismissImportantNoticeDialog();
        }
    };

    public void updateFromPush(String extra) {
        try {
            JSONObject json = new JSONObject(extra);
            json.optJSONArray("arrival_flights");
        }
        catch (Exception e) {
            Log.w("HomeFragment","Cannot handle push update in HomeFragment. Extra: " + extra);
        }
    }

    /**
     * Returning true consumes every touch, so a view given this listener ignores taps and
     * gestures.
     */
    public class DisableTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            return true;
        }
    };

    /**
     * Binds the home widgets, hides the banners until data arrives, and wires the refresh, bell
     * and terminal-row click handlers.
     */
    private void addWidgets() {
        t1_flight = (TextView) view.findViewById(R.id.t1_flight);
        t1_taxi = (TextView) view.findViewById(R.id.t1_taxi);
        t2_flight = (TextView) view.findViewById(R.id.t2_flight);
        t2_taxi = (TextView) view.findViewById(R.id.t2_taxi);
        t3_flight = (TextView) view.findViewById(R.id.t3_flight);
        t3_taxi = (TextView) view.findViewById(R.id.t3_taxi);
        t4_flight = (TextView) view.findViewById(R.id.t4_flight);
        t4_taxi = (TextView) view.findViewById(R.id.t4_taxi);
        timestamp = (TextView) view.findViewById(R.id.timestamp);
        timestamp.setVisibility(View.VISIBLE);
        // Tapping the timestamp refreshes at once. The taxi-queue call passes true for both flags,
        // where the timed poll passes false.
        timestamp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                wsGetTaxiQueue = new WSHelper("wsGetTaxiQueue");
                wsGetTaxiQueue.getTaxiQueue(new HomeWSListener(getActivity()),true,true);
                wsGetImportantMsg = new WSHelper("wsGetImportantMsg");
                wsGetImportantMsg.getImportantMessage(new HomeWSListener(getActivity()),false,true);
            }
        });

        img_notification = (ImageView) view.findViewById(R.id.img_notification);
        img_notification.setVisibility(View.VISIBLE);
        // The icon reflects the stored preference; it changes only after the server confirms, in
        // onPostNotificationSetting.
        setNotificationIcon(Prefs.getNotification());
        img_notification.setOnClickListener(new NotificationChangedListener());


        layout_terminal1 = (RelativeLayout) view.findViewById(R.id.layout_terminal1);
        layout_terminal2 = (RelativeLayout) view.findViewById(R.id.layout_terminal2);
        layout_terminal3 = (RelativeLayout) view.findViewById(R.id.layout_terminal3);
        layout_terminal4 = (RelativeLayout) view.findViewById(R.id.layout_terminal4);
        layout_terminal_combine = (RelativeLayout) view.findViewById(R.id.layout_terminal_combine);
        layout_terminal1_info = (LinearLayout) view.findViewById(R.id.layout_terminal1_info);
        layout_terminal2_info = (LinearLayout) view.findViewById(R.id.layout_terminal2_info);
        layout_terminal3_info = (LinearLayout) view.findViewById(R.id.layout_terminal3_info);
        layout_terminal4_info = (LinearLayout) view.findViewById(R.id.layout_terminal4_info);
        img_taxineededt1 = (ImageView) view.findViewById(R.id.img_taxineededt1);
        img_taxineededt2 = (ImageView) view.findViewById(R.id.img_taxineededt2);
        img_taxineededt3 = (ImageView) view.findViewById(R.id.img_taxineededt3);
        img_taxineededt4 = (ImageView) view.findViewById(R.id.img_taxineededt4);
        txt_t1 = (TextView) view.findViewById(R.id.txt_t1);
        txt_t2 = (TextView) view.findViewById(R.id.txt_t2);
        txt_t3 = (TextView) view.findViewById(R.id.txt_t3);
        txt_t4 = (TextView) view.findViewById(R.id.txt_t4);
        txt_terminal_combine = (TextView) view.findViewById(R.id.txt_terminal_combine);
        txt_taxineededt1 = (TextView) view.findViewById(R.id.txt_taxineededt1);
        txt_taxineededt2 = (TextView) view.findViewById(R.id.txt_taxineededt2);
        txt_taxineededt3 = (TextView) view.findViewById(R.id.txt_taxineededt3);
        txt_taxineededt4 = (TextView) view.findViewById(R.id.txt_taxineededt4);
        txt_undermaintenance = (TextView) view.findViewById(R.id.txt_undermaintenance);
        taxineededt1view = (LinearLayout) view.findViewById(R.id.taxineededt1view);
        taxineededt2view = (LinearLayout) view.findViewById(R.id.taxineededt2view);
        taxineededt3view = (LinearLayout) view.findViewById(R.id.taxineededt3view);
        taxineededt4view = (LinearLayout) view.findViewById(R.id.taxineededt4view);
        undermaintenanceview = (LinearLayout) view.findViewById(R.id.undermaintenanceview);
        importantMsgView = (LinearLayout) view.findViewById(R.id.importantMsgView);
        // Every banner starts hidden; onGetTaxiQueueReceived and onGetImportantMessage show them
        // only when the data calls for it.
        taxineededt1view.setVisibility(View.GONE);
        taxineededt2view.setVisibility(View.GONE);
        taxineededt3view.setVisibility(View.GONE);
        taxineededt4view.setVisibility(View.GONE);
        undermaintenanceview.setVisibility(View.GONE);
        importantMsgView.setVisibility(View.GONE);

        txtImportantMsg = (TextView) view.findViewById(R.id.txtImportantMsg);
        txtImportantMsgTitle = (TextView) view.findViewById(R.id.txtImportantMsgTitle);
        imgImportantMsg = (ImageView) view.findViewById(R.id.imgImportantMsg);
        txt_home_title = (TextView) view.findViewById(R.id.lblActionBarTitle);
        txt_home_title.setVisibility(View.GONE);
        img_logo = (ImageView) view.findViewById(R.id.img_logo);
        img_logo.setVisibility(View.VISIBLE);

        // Each row opens the flight dialog for its own terminal number, which becomes _terminal.
        layout_terminal1.setOnClickListener(new OnArrivalFlightClicked(1));
        layout_terminal2.setOnClickListener(new OnArrivalFlightClicked(2));
        layout_terminal3.setOnClickListener(new OnArrivalFlightClicked(3));
        layout_terminal4.setOnClickListener(new OnArrivalFlightClicked(4));
        // The combined row carries the T3 label, so it opens terminal 3's flights.
        layout_terminal_combine.setOnClickListener(new OnArrivalFlightClicked(3));

        separator_1 = view.findViewById(R.id.separator_1);
        separator_2 = view.findViewById(R.id.separator_2);
        separator_3 = view.findViewById(R.id.separator_3);
    }

    /**
     * Asks the server to flip the overall notification flag. The per-terminal and mute settings
     * are resent unchanged from Prefs.
     */
    private class NotificationChangedListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            wsSetNotificationStatus = new WSHelper("wsSetNotificationStatus");
            // The bell is not changed here; onPostNotificationSetting stores the confirmed value
            // and redraws it, and onWSError shows the error text on failure.
            wsSetNotificationStatus.postNotificationSetting(new HomeWSListener(getContext()), !Prefs.getNotification(), Prefs.getT1Notification(), Prefs.getT2Notification(), Prefs.getT3Notification(), Prefs.getT4Notification(), Prefs.getMuteNotification(), Prefs.getGUID(), true);
        }
    }

    /**
     * Switches the bell between its on and off drawables.
     */
    private void setNotificationIcon(boolean on) {
        if (on) {
            img_notification.setImageResource(R.drawable.ic_notifications_on);
        }
        else {
            img_notification.setImageResource(R.drawable.ic_notifications_off);
        }
    }

    /**
     * Indexes the array by its "terminal" field. If a terminal appears twice, the later record
     * wins, and records for other numbers are skipped. The taxi-queue callback needs all four
     * before its main loop, because terminal 1's handling looks at obj3 even when T3 comes later
     * in the array.
     */
    private void preparePredefinedObj(JSONArray data){
        for (int i = 0; i < data.length(); i++) {
            JSONObject tempObj = data.optJSONObject(i);
            if (tempObj.optInt("terminal") == 1) {
                obj1 = tempObj;
            }
            if (tempObj.optInt("terminal") == 2) {
                obj2 = tempObj;
            }
            if (tempObj.optInt("terminal") == 3) {
                obj3 = tempObj;
            }
            if (tempObj.optInt("terminal") == 4) {
                obj4 = tempObj;
            }
        }
    }

    /**
     * Colours one terminal row in one of three states, in priority order: taxi_needed gives red,
     * else taxi_waiting_time gives orange, else the grey defaults. Every state sets all six
     * properties, so a row leaving the alert state is fully reset.
     */
    private void setTaxiNeeded(JSONObject obj, RelativeLayout layout_terminal, LinearLayout layout_terminal_info, TextView t_terminal, TextView t_taxi, TextView t_flight) {
        Log.d("HomeDebug", obj.optInt("terminal")+" is conbine_with : "+ obj.optString("combine_with")+" parent : "+obj.optString("parent")+" hidden : "+obj.optString("hide_terminal"));

        // optBoolean yields false for a missing key, so a record without these flags is drawn in
        // the normal state.
        boolean taxi_needed = obj.optBoolean("taxi_needed");
        boolean taxi_waiting_time = obj.optBoolean("taxi_waiting_time");
        if (taxi_needed) {
            layout_terminal.setBackgroundColor(getResources().getColor(R.color.prgressred));
            layout_terminal_info.setBackgroundResource(R.drawable.terminal_taxineeded_border);
            t_terminal.setTextColor(getResources().getColor(R.color.white));
            t_terminal.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_arrow_home_white);
            t_taxi.setTextColor(getResources().getColor(R.color.prgressred));
            t_flight.setTextColor(getResources().getColor(R.color.prgressred));
        } else if (taxi_waiting_time) {
            layout_terminal.setBackgroundColor(getResources().getColor(R.color.waiting_time_orange));
            layout_terminal_info.setBackgroundResource(R.drawable.terminal_taxiwaiting_border);
            t_terminal.setTextColor(getResources().getColor(R.color.white));
            t_terminal.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_arrow_home_white);
            t_taxi.setTextColor(getResources().getColor(R.color.waiting_time_orange));
            t_flight.setTextColor(getResources().getColor(R.color.waiting_time_orange));
        } else {
            layout_terminal.setBackgroundColor(getResources().getColor(R.color.unselectedcolor));
            layout_terminal_info.setBackgroundResource(R.drawable.terminal_info_border);
            t_terminal.setTextColor(getResources().getColor(R.color.grayblack));
            t_terminal.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_arrow_home_grey);
            t_taxi.setTextColor(getResources().getColor(R.color.notaxineed));
            t_flight.setTextColor(getResources().getColor(R.color.notaxineed));
        }
    }

    private boolean isTaxiNeeded(TextView tv){
        if(tv.getCurrentTextColor() == getResources().getColor(android.R.color.black)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Builds a bold label in the progress-red colour, enlarged 1.3× when isBig is set; for
     * example, 3 gives "T3".
     */
    private SpannableString setSpan(int nTerminal, boolean isBig) {
        SpannableString s = new SpannableString("T"+Integer.toString(nTerminal));
        if (isBig) {
            s.setSpan(new RelativeSizeSpan(1.3f), 0, s.length(), 0);
        }
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.prgressred)), 0, s.length(), 0);
        return s;
    }

    /**
     * A new instance is made for every request, bound to the context current at that moment; the
     * callbacks touch the fragment's views directly.
     */
    private class HomeWSListener extends WSListener {

        public HomeWSListener(Context context) {
            super(context);
        }

        /**
         * Redraws all four terminal rows, their alert banners, the separators, the update time and
         * the under-maintenance line from one poll result.
         */
        @Override
        public void onGetTaxiQueueReceived(JSONArray data) {

            List<Integer> list = new ArrayList<>();
            // Marks the taxi-queue request as finished.
            wsGetTaxiQueue = null;
            HomeFragment.this.data = data;

            // The separators and the combined row are reset before the loop so each poll starts
            // from a full layout; the branches below hide pieces again as needed.
            separator_1.setVisibility(View.VISIBLE);
            separator_2.setVisibility(View.VISIBLE);
            separator_3.setVisibility(View.VISIBLE);
            // Cleared so records from the previous poll cannot survive when a terminal drops out
            // of the new array.
            obj1 = null;
            obj2 = null;
            obj3 = null;
            obj4 = null;
            layout_terminal_combine.setVisibility(View.GONE);
            Log.d("HomeDebug", "array : " + data.toString());
            Log.d("HomeDebug", "array size: " + data.length());
            String ld = "";
            String t = "";
            List<String> ter = new ArrayList<>();
            // Must run before the loop, because the T1 and T3 branches read obj1 and obj3
            // regardless of array order.
            preparePredefinedObj(data);
            boolean isCombined = false;
            // Terminals the loop records as shown go into ter, and shown terminals whose queue
            // text is "---" go into list for the maintenance line.
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                ld = obj.optString("last_updated");

                // Keeps the greatest last_updated string by plain string order. For example
                // "10:05" then "09:59" leaves "10:05"; the result is the latest time only when the
                // format sorts chronologically.
                if (ld.compareTo(t) > 0 || ld.compareTo(t) == 0)
                    t = ld;

                if (obj.optInt("terminal") == 1)
                {
                    // T1 and T3 count as combined only when each names the other in combine_with.
                    // The T1 row then shows the parent record's numbers, and the combined badge
                    // labelled "T3" appears.
                    if(obj1 != null && obj3 != null){
                        if(obj1.optString("combine_with").equals("T3") && obj3.optString("combine_with").equals("T1")){
                            // If obj1 is not the parent, the T1 row takes obj3's record, so its
                            // counts and colours come from terminal 3's data.
                            if(obj1.optBoolean("parent")){
                                obj = obj1;
                            }else{
                                obj = obj3;
                            }
                            // The flag persists for the rest of the loop, and the terminal 3
                            // branch below reads it.
                            isCombined = true;
                            layout_terminal_combine.setVisibility(View.VISIBLE);
                            txt_terminal_combine.setText("T3");
                        }else{
                            layout_terminal_combine.setVisibility(View.GONE);
                        }

                    }
                    t1_flight.setText(obj.optString("arrival_flights"));
                    String tempTaxi = obj.optString("taxi_in_queue");
                    // An empty queue value is shown as "!", and "---" marks a shown terminal as
                    // under maintenance. For example, "" displays "!", while "---" adds 1 to list.
                    tempTaxi =  "".equalsIgnoreCase(tempTaxi)?"!":tempTaxi;
                    t1_taxi.setText(tempTaxi);
                    if(tempTaxi.equalsIgnoreCase("---") &&  !obj.optBoolean("hide_terminal")){
                        list.add(1);
                    }

                    // obj may be the combined parent here, so the colouring follows the shared
                    // counts.
                    setTaxiNeeded(obj, layout_terminal1, layout_terminal1_info, txt_t1, t1_taxi, t1_flight);
                    // The banner text and image come from obj1's own taxi_needed_message or
                    // taxi_waiting_time_message, while the row colours come from obj.
                    if(obj1.optBoolean("taxi_needed")) {
                        separator_1.setVisibility(View.GONE);
                        txt_taxineededt1.setText(Html.fromHtml(obj1.optString("taxi_needed_message")));
                        taxineededt1view.setVisibility(View.VISIBLE);
                        img_taxineededt1.setImageDrawable(getResources().getDrawable(R.drawable.img_home_taxi_needed));
                    }else if(obj.optBoolean("taxi_waiting_time")){
                        separator_1.setVisibility(View.GONE);
                        txt_taxineededt1.setText(Html.fromHtml(obj1.optString("taxi_waiting_time_message")));
                        taxineededt1view.setVisibility(View.VISIBLE);
                        img_taxineededt1.setImageDrawable(getResources().getDrawable(R.drawable.img_home_taxi_waiting));
                    }else{
                        taxineededt1view.setVisibility(View.GONE);
                    }

                    // The combined badge copies the row's alert colour, but only while it is
                    // visible, that is, while T1 and T3 are combined.
                    if(obj.optBoolean("taxi_needed")) {
                        if(layout_terminal_combine.getVisibility() == View.VISIBLE) {
                            layout_terminal_combine.setBackgroundColor(getResources().getColor(R.color.prgressred));
                            txt_terminal_combine.setTextColor(getResources().getColor(R.color.white));
                            txt_terminal_combine.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_arrow_home_white);
                        }
                    }else if(obj.optBoolean("taxi_waiting_time")){
                        if(layout_terminal_combine.getVisibility() == View.VISIBLE) {
                            layout_terminal_combine.setBackgroundColor(getResources().getColor(R.color.waiting_time_orange));
                            txt_terminal_combine.setTextColor(getResources().getColor(R.color.white));
                            txt_terminal_combine.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_arrow_home_white);
                        }
                    }else{
                        if(layout_terminal_combine.getVisibility() == View.VISIBLE) {
                            layout_terminal_combine.setBackgroundColor(getResources().getColor(R.color.unselectedcolor));
                            txt_terminal_combine.setTextColor(getResources().getColor(R.color.grayblack));
                            txt_terminal_combine.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_arrow_home_grey);
                        }
                    }


                    // A hidden terminal is left out of ter, so it does not count when the
                    // separator rules run after the loop.
                    if(obj.optBoolean("hide_terminal")){
                        layout_terminal1_info.setVisibility(View.GONE);
                        separator_1.setVisibility(View.GONE);
                    }else{
                        layout_terminal1_info.setVisibility(View.VISIBLE);
                        separator_1.setVisibility(View.VISIBLE);
                        ter.add("T1");
                    }


                }
                else if (obj.optInt("terminal") == 2) {

                    // Same steps as the T1 branch without the combining: counts, maintenance
                    // check, colours, banner, visibility.
                    t2_flight.setText(obj.optString("arrival_flights"));
                    String tempTaxi = obj.optString("taxi_in_queue");
                    tempTaxi =  "".equalsIgnoreCase(tempTaxi)?"!":tempTaxi; // change to ! if it empty

                    t2_taxi.setText(tempTaxi);
                    if(tempTaxi.equalsIgnoreCase("---") &&  !obj.optBoolean("hide_terminal")){
                        list.add(2);
                    }

                    // A T2 alert banner also hides separator_1 and separator_2.
                    setTaxiNeeded(obj, layout_terminal2, layout_terminal2_info, txt_t2, t2_taxi, t2_flight);
                    if(obj.optBoolean("taxi_needed")) {
                        separator_1.setVisibility(View.GONE);
                        separator_2.setVisibility(View.GONE);
                        txt_taxineededt2.setText(Html.fromHtml(obj.optString("taxi_needed_message")));
                        taxineededt2view.setVisibility(View.VISIBLE);
                        img_taxineededt2.setImageDrawable(getResources().getDrawable(R.drawable.img_home_taxi_needed));
                    }else if(obj.optBoolean("taxi_waiting_time")){
                        separator_1.setVisibility(View.GONE);
                        separator_2.setVisibility(View.GONE);
                        txt_taxineededt2.setText(Html.fromHtml(obj.optString("taxi_waiting_time_message")));
                        taxineededt2view.setVisibility(View.VISIBLE);
                        img_taxineededt2.setImageDrawable(getResources().getDrawable(R.drawable.img_home_taxi_waiting));
                    }else{
                        taxineededt2view.setVisibility(View.GONE);
                    }

                    if(obj.optBoolean("hide_terminal")){
                        layout_terminal2_info.setVisibility(View.GONE);
                        separator_2.setVisibility(View.GONE);
                    }else{
                        layout_terminal2_info.setVisibility(View.VISIBLE);
                        separator_2.setVisibility(View.VISIBLE);
                        ter.add("T2");
                    }
                }
                else if (obj.optInt("terminal") == 3) {
                    // when T1 and T3 are combined, T3 is shown as hidden
                    if(obj1 != null && obj3 != null){
                        // A copy of obj3 gets hide_terminal set, so T3's own row disappears while
                        // obj3 and the received array stay as received; the T1 branch may read
                        // obj3 unchanged.
                        if(obj1.optString("combine_with").equals("T3") && obj3.optString("combine_with").equals("T1")){
                            try{
                                JSONObject obj3temp = new JSONObject(obj3.toString());
                                obj3temp.put("hide_terminal",true);
                                obj=obj3temp;
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                            // If the copy fails, obj keeps the original record, but the flag still
                            // takes the combined path.
                            isCombined = true;
                        }

                    }
                    t3_flight.setText(obj.optString("arrival_flights"));
                    String tempTaxi = obj.optString("taxi_in_queue");
                    tempTaxi =  "".equalsIgnoreCase(tempTaxi)?"!":tempTaxi;
                    t3_taxi.setText(tempTaxi);
                    // In the combined case hide_terminal is true on the copy, so T3 never enters
                    // the maintenance list.
                    if(tempTaxi.equalsIgnoreCase("---") &&  !obj.optBoolean("hide_terminal")){
                        list.add(3);
                    }

                    setTaxiNeeded(obj, layout_terminal3, layout_terminal3_info, txt_t3, t3_taxi, t3_flight);
                    // When combined, T3's banner is shown or hidden only if T3 is the parent;
                    // otherwise it keeps whatever state the previous poll left.
                    if(isCombined) {
                            if(obj.optBoolean("parent")){
                                if(obj.optBoolean("taxi_needed")) {
                                    separator_2.setVisibility(View.GONE);
                                    separator_3.setVisibility(View.GONE);
                                    txt_taxineededt3.setText(Html.fromHtml(obj.optString("taxi_needed_message")));
                                    taxineededt3view.setVisibility(View.VISIBLE);
                                    img_taxineededt3.setImageDrawable(getResources().getDrawable(R.drawable.img_home_taxi_needed));
                                }else if(obj.optBoolean("taxi_waiting_time")){
                                    separator_2.setVisibility(View.GONE);
                                    separator_3.setVisibility(View.GONE);
                                    txt_taxineededt3.setText(Html.fromHtml(obj.optString("taxi_waiting_time_message")));
                                    taxineededt3view.setVisibility(View.VISIBLE);
                                    img_taxineededt3.setImageDrawable(getResources().getDrawable(R.drawable.img_home_taxi_waiting));
                                }else{
                                    taxineededt3view.setVisibility(View.GONE);
                                }
                            }

                    }
                    else{
                        if(obj.optBoolean("taxi_needed")) {
                            separator_2.setVisibility(View.GONE);
                            separator_3.setVisibility(View.GONE);
                            txt_taxineededt3.setText(Html.fromHtml(obj.optString("taxi_needed_message")));
                            taxineededt3view.setVisibility(View.VISIBLE);
                            img_taxineededt3.setImageDrawable(getResources().getDrawable(R.drawable.img_home_taxi_needed));
                        }else if(obj.optBoolean("taxi_waiting_time")){
                            separator_2.setVisibility(View.GONE);
                            separator_3.setVisibility(View.GONE);
                            txt_taxineededt3.setText(Html.fromHtml(obj.optString("taxi_waiting_time_message")));
                            taxineededt3view.setVisibility(View.VISIBLE);
                            img_taxineededt3.setImageDrawable(getResources().getDrawable(R.drawable.img_home_taxi_waiting));
                        }else{
                            taxineededt3view.setVisibility(View.GONE);
                        }
                    }


                    // In the combined case the copy's hide_terminal is true, so this hides T3's
                    // row and separator_3 and keeps T3 out of ter.
                    if(obj.optBoolean("hide_terminal")){
                        layout_terminal3_info.setVisibility(View.GONE);
                        separator_3.setVisibility(View.GONE);
                    }else{
                        layout_terminal3_info.setVisibility(View.VISIBLE);
                        separator_3.setVisibility(View.VISIBLE);
                        ter.add("T3");
                    }
                }
                else if (obj.optInt("terminal") == 4) {
                    // Terminal 4 has no combining; its banner hides only separator_3.
                    t4_flight.setText(obj.optString("arrival_flights"));
                    String tempTaxi = obj.optString("taxi_in_queue");
                    tempTaxi =  "".equalsIgnoreCase(tempTaxi)?"!":tempTaxi;
                    t4_taxi.setText(tempTaxi);
                    if(tempTaxi.equalsIgnoreCase("---") &&  !obj.optBoolean("hide_terminal")){
                        list.add(4);
                    }

                    setTaxiNeeded(obj, layout_terminal4, layout_terminal4_info, txt_t4, t4_taxi, t4_flight);
                    if(obj.optBoolean("taxi_needed")) {
                        separator_3.setVisibility(View.GONE);
                        txt_taxineededt4.setText(Html.fromHtml(obj.optString("taxi_needed_message")));
                        taxineededt4view.setVisibility(View.VISIBLE);
                        img_taxineededt4.setImageDrawable(getResources().getDrawable(R.drawable.img_home_taxi_needed));
                    }else if(obj.optBoolean("taxi_waiting_time")){
                        separator_3.setVisibility(View.GONE);
                        txt_taxineededt4.setText(Html.fromHtml(obj.optString("taxi_waiting_time_message")));
                        taxineededt4view.setVisibility(View.VISIBLE);
                        img_taxineededt4.setImageDrawable(getResources().getDrawable(R.drawable.img_home_taxi_waiting));
                    }else{
                        taxineededt4view.setVisibility(View.GONE);
                    }

                    // T4 is handled without a separator change here, unlike the other branches.
                    if(obj.optBoolean("hide_terminal")){
                        layout_terminal4_info.setVisibility(View.GONE);
                    }else{
                        layout_terminal4_info.setVisibility(View.VISIBLE);
                        ter.add("T4");
                    }
                }
                else if("show_response_button".equals(obj.optString("key"))) {
                }
            }
            // hide separators according to which terminals are shown
            if(ter.size()>0){
                // These rules run after the branches and can only hide separators further, based
                // on how many terminals are shown and which one is listed last.
                Log.d("HomeDebug", "terminal size : " + ter.size());
                // With a single terminal shown, every separator is hidden.
                if(ter.size()==1){
                    separator_1.setVisibility(View.GONE);
                    separator_2.setVisibility(View.GONE);
                    separator_3.setVisibility(View.GONE);
                }
                // With two shown, the second entry decides. For example, ter = [T1, T2] hides
                // separator_2 because T3 is absent, and [T2, T3] hides separator_3 because T4 is
                // absent.
                if(ter.size()==2) {
                     switch (ter.get(1)) {
                         case "T1":
                             break;
                         case "T2":
                             if(!ter.contains("T3")||!ter.contains("T4")){
                                 separator_2.setVisibility(View.GONE);
                             }
                             break;
                         case "T3":
                             if(!ter.contains("T4")) {
                                 separator_3.setVisibility(View.GONE);
                             }
                             break;
                         case "T4":

                             break;
                         default:

                             break;
                     }
                } if(ter.size()==3) {
                    // With three shown and T3 listed last, for example [T1, T2, T3], separator_3
                    // is hidden.
                    switch (ter.get(2)) {
                        case "T1":
                            break;
                        case "T2":
                            break;
                        case "T3":
                            if(!ter.contains("T4")) {
                                separator_3.setVisibility(View.GONE);
                            }
                            break;
                        case "T4":

                            break;
                        default:

                            break;
                    }
                }


            }

            Date date;
            try {
                // If the chosen time string does not parse, the display falls back to
                // Helpers.getTodaySGT().
                date = Helpers.DATEFORMAT_WS2.parse(t);
            } catch (ParseException e) {
                date = Helpers.getTodaySGT().getTime();
            }
            String strDate = Helpers.FULLTIMEFORMAT.format(date);
            timestamp.setText(strDate);
            // The maintenance line is shown only when at least one visible terminal reported
            // "---".
            undermaintenanceview.setVisibility(list.size()>0?View.VISIBLE:View.GONE);
            if(list.size()>0){
                // Joins the labels with ", " and puts " and " before the last. For example, list
                // [1, 3, 4] builds "T1", then "T1, T3", then "T1, T3 and T4", and the line reads
                // "T1, T3 and T4 taxi count under maintenance".
                CharSequence cs = null;
                for(int i=0; i< list.size(); i++)
                {
                    if(i==0){
                        cs = setSpan(list.get(i), true);
                    }else{
                        cs = TextUtils.concat(cs, i == list.size() - 1?" and ":", ", setSpan(list.get(i), true));
                    }
                }
                txt_undermaintenance.setText(TextUtils.concat(cs," taxi count under maintenance"));
            }
        }

        /**
         * Reads the first object's status. A missing object or any status other than "ok" or "nric
         * not found" shows the generic error alert.
         */
        @Override
        public void onRespondReceived(JSONArray data) {
            wsRespond = null;
            JSONObject j = data.optJSONObject(0);
             if(j == null) {
                 Helpers.showSimpleDialogAlert(getContext(),R.string.alert_error);
                 return;
             }
             String status = j.optString("status");
            // This status also opens RegistrationActivity after the alert.
            if("nric not found".equals(status)) {
                 Helpers.showSimpleDialogAlert(getContext(), R.string.alert_unregistered_nric);
                 Intent intent = new Intent(getContext(), RegistrationActivity.class);
                 startActivity(intent);
                 return;
             }

            if(!"ok".equals(status)) {
                 Helpers.showSimpleDialogAlert(getContext(), R.string.alert_error);
                 return;
         }

             Helpers.showSimpleDialogAlert(getContext(), R.string.respond_success);
         }

        /**
         * Reads results from the first element. Each getString throws on a missing key, which
         * stops the reads there. If "icon" is absent, msg is set but icon, img, title and
         * background stay "", so the banner shows the text alone.
         */
        @Override
        public void onGetImportantMessage(JSONArray data) {
            JSONObject jsonResult = null;
            String msg = "";
            String icon = "";
            String img = "";
            String title = "";
            String background = "";
            try {
                jsonResult = data.getJSONObject(0).getJSONObject("results");
                msg = jsonResult.getString("message");
                icon = jsonResult.getString("icon");
                img = jsonResult.getString("img");
                title = jsonResult.getString("title");
                background = jsonResult.getString("background");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An empty message hides the banner, so clearing the message on the server removes it
            // on the next poll.
            if(!"".equalsIgnoreCase(msg)) {
                importantMsgView.setVisibility(View.VISIBLE);
                // Final copies are taken for the click listener; the dialog receives the img URL,
                // while the banner itself shows the icon URL.
                final String final_title  = title;
                final String final_message  = msg;
                final String final_icon_url  = img;
                importantMsgView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImportantNoticeDialog(final_title, final_message, final_icon_url);
                    }
                });
                txtImportantMsg.setText(msg);
                prevImportantNotice = msg;
                // The icon goes through Universal Image Loader with the caching set in
                // onCreateView.
                if(!"".equalsIgnoreCase(icon)) {
                    imLoader = ImageLoader.getInstance();
                    imLoader.displayImage(icon, imgImportantMsg);
                }
                if(!"".equalsIgnoreCase(title)) {
                    txtImportantMsgTitle.setText(title);
                }
                // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB". After the "#" is removed,
                // only the low 24 bits feed the luminance, so any alpha byte is ignored.
                if(!"".equalsIgnoreCase(background)) {
                    importantMsgView.setBackgroundColor(Color.parseColor(background));
                    if(background.contains("#")){
                        background = background.replace("#","");
                    }
                    int rgbInt = (int) Long.parseLong(background, 16);
                    // Weights 0.299/0.587/0.114 are the standard luma coefficients. For example,
                    // "#FFFFFF" gives 1.0, and 1 − 1.0 = 0 is below 0.4, so the text gets the
                    // selected colour. "#808080" gives about 0.502, and 1 − 0.502 = 0.498, so the
                    // text is white.
                    double luminance = (0.299 * ((rgbInt >> 16)&0xFF) + 0.587 * ((rgbInt >> 8)&0xFF) + 0.114 * ((rgbInt >> 0)&0xFF)) / 255.0;
                    if(1.0d-luminance < 0.4){ // bright background
                        txtImportantMsg.setTextColor(getResources().getColor(R.color.selectedcolor));
                        txtImportantMsgTitle.setTextColor(getResources().getColor(R.color.selectedcolor));
                    } else { // dark background - white font
                        txtImportantMsg.setTextColor(getResources().getColor(R.color.white));
                        txtImportantMsgTitle.setTextColor(getResources().getColor(R.color.white));
                    }
                }


            }else{
                importantMsgView.setVisibility(View.GONE);
            }

            }

        /**
         * Flight list results from any of showDialog's requests land here and refill the open
         * dialog.
         */
        @Override
        public void onGetFlightList(JSONArray data) {
            Log.e("onGetFlightList()", data.toString());
            populateFlightInfo(data);
        }

        /**
         * Only failures whose method name contains get_taxi_queue_new, set_notification_status or
         * respond raise an alert; other failures, such as the important-message request, pass
         * silently.
         */
        @Override
        public void onWSError(String wserrors, String method) {
            if (method.contains("get_taxi_queue_new")) {
                Helpers.showSimpleDialogAlert(getContext(), wserrors);
            }
            else if (method.contains("set_notification_status")) {
                Helpers.showSimpleDialogAlert(getContext(), wserrors);
            }
            else if (method.contains("respond")) {
                Helpers.showSimpleDialogAlert(getContext(), wserrors);
            }
            else if (method.contains("set_notification_status")) {
                Helpers.showSimpleDialogAlert(getContext(), wserrors);
                // error, reset notification status
                img_notification.setOnClickListener(null);
                setNotificationIcon(Prefs.getNotification());
                img_notification.setOnClickListener(new NotificationChangedListener());
            }
        }

        /**
         * Stores the server's confirmed flag and redraws the bell. A reply without a boolean
         * "notification" throws, so the preference stays unchanged.
         */
        @Override
        public void onPostNotificationSetting(JSONArray data) {
            try {
                wsSetNotificationStatus = null;
                Prefs.setNotification(data.optJSONObject(0).getBoolean("notification"));
                setNotificationIcon(Prefs.getNotification());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //-----------flight info
    private void showDialog() {

        // A full-screen dialog listing arrivals for _terminal. Opening resets counter to 30;
        // refresh, swipe and Load more all refetch with the current counter.
        dialogFlightInfo = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar);
        counter = 30;
        LayoutInflater layoutinflator = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutinflator.inflate(R.layout.flight_listing_view, null, false);


        btn_close = (LinearLayout) view.findViewById(R.id.btn_close);

        lstArrival = (ListView) view.findViewById(R.id.lstArrival);
        txt_title = (TextView) view.findViewById(R.id.lblActionBarTitle);
        img_terminal = (ImageView) view.findViewById(R.id.img_terminal);
        txt_terminal = (TextView) view.findViewById(R.id.txt_terminal);
        img_back = (ImageView) view.findViewById(R.id.img_back);
        flighttimestamp = (TextView) view.findViewById(R.id.flighttimestamp);
        btnLoadMore = (Button) view.findViewById(R.id.btn_loadmore);
        // Tapping the update time refetches the list with the same count as a swipe refresh.
        flighttimestamp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                WSHelper wsGetFlightInfoHelper = new WSHelper("GETFLIGHTHELPER");
                wsGetFlightInfoHelper.getFlightList(new HomeWSListener(getActivity()), _terminal, Prefs.getGUID(),counter,true);
            }
        });

        swiperefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        // The spinner started by the swipe is stopped in populateFlightInfo when the list arrives.
        swiperefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        WSHelper wsGetFlightInfoHelper = new WSHelper("GETFLIGHTHELPER");
                        wsGetFlightInfoHelper.getFlightList(new HomeWSListener(getActivity()), _terminal, Prefs.getGUID(),counter,true);

                    }
                }
        );

        // Raises the count to 60 before fetching; populateFlightInfo then hides this button.
        btnLoadMore.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                counter = 60;
                WSHelper wsGetFlightInfoHelper = new WSHelper("GETFLIGHTHELPER");
                wsGetFlightInfoHelper.getFlightList(new HomeWSListener(getActivity()), _terminal, Prefs.getGUID(),counter,true);
            }
        });

        txt_title.setText(getString(R.string.flight_info));
        img_back.setVisibility(View.VISIBLE);

        // Chooses the header image and name; any value outside 1–4 falls back to terminal 1.
        switch (_terminal) {
            case 1:
                img_terminal.setImageResource(R.drawable.fligh_info_t1);
                txt_terminal.setText(getString(R.string.terminal1));
                break;
            case 2:
                img_terminal.setImageResource(R.drawable.fligh_info_t2);
                txt_terminal.setText(getString(R.string.terminal2));
                break;
            case 3:
                img_terminal.setImageResource(R.drawable.fligh_info_t3);
                txt_terminal.setText(getString(R.string.terminal3));
                break;
            case 4:
                img_terminal.setImageResource(R.drawable.fligh_info_t4);
                txt_terminal.setText(getString(R.string.terminal4));
                break;
            default:
                img_terminal.setImageResource(R.drawable.fligh_info_t1);
                txt_terminal.setText(getString(R.string.terminal1));
                break;
        }

        btn_close.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogFlightInfo.dismiss();
            }
        });
        img_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogFlightInfo.dismiss();
            }
        });

        // The dialog is shown before the first fetch, so the list fills in when onGetFlightList
        // fires.
        dialogFlightInfo.setContentView(view);
        dialogFlightInfo.show();


        WSHelper wsGetFlightInfoHelper = new WSHelper("GETFLIGHTHELPER");
        wsGetFlightInfoHelper.getFlightList(new HomeWSListener(getActivity()), _terminal, Prefs.getGUID(),counter, true);

    }

    /**
     * Needs the widgets from showDialog; it is called only through onGetFlightList, whose requests
     * showDialog starts.
     */
    private void populateFlightInfo(JSONArray data){
        if (swiperefresh.isRefreshing()) {
            swiperefresh.setRefreshing(false);
        }
        if(counter==60){
            btnLoadMore.setVisibility(View.GONE);
        }
        // The shown time is when the response arrived on the device, not a time from the server.
        flighttimestamp.setText(getResources().getString(R.string.updated) + " " + Helpers.FULLTIMEFORMAT.format(new Date()) + " ");
        // An empty result keeps the previous adapter, so the old rows stay on screen.
        ArrayList<HashMap<String, Object>> arraydata = getArrivalList(data);
        if (arraydata.size() > 0) {
            ArrivalAdapter adapter = new ArrivalAdapter(getActivity(), arraydata, true);
            lstArrival.setAdapter(adapter);
        }
    }

    //----------dialog taxi needed . .
    private void showTaxiNeededDialog(List<TaxiNeededTerminal> list_TaxiNeeded) {

        // Dismissing the old dialog posts its dismiss listener, which runs after this dialog is
        // shown; the old auto-dismiss is removed below, before the new 10 s timer is posted.
        dismissDialog();

        // The window is set to full width and centred before content is added.
        dialogTaxineeded = new Dialog(getActivity(), R.style.mytheme);
        Window window = dialogTaxineeded.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        // The blur goes onto the flight dialog's content if that dialog is open, otherwise onto
        // the activity's main view, so the popup sits over a blurred background.
        if (dialogFlightInfo != null && dialogFlightInfo.isShowing()) {
            ViewGroup view = (ViewGroup) dialogFlightInfo.findViewById(R.id.view_flightinfo);
            Blurry.with(dialogTaxineeded.getContext()).radius(25).sampling(2).onto(view);
        } else {
            ViewGroup view = (ViewGroup) getActivity().findViewById(R.id.main_view);
            Blurry.with(dialogTaxineeded.getContext()).radius(25).sampling(2).onto(view);
        }

        LayoutInflater layoutinflator = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutinflator.inflate(R.layout.dialog_taxineeded, null, false);

        RelativeLayout layout_t1 = (RelativeLayout) view.findViewById(R.id.layout_t1);
        TextView txt_t1_timestamp = (TextView) view.findViewById(R.id.txt_t1_timestamp);
        TextView txt_t1_taxi_count = (TextView) view.findViewById(R.id.txt_t1_taxi_count);
        // All four rows start hidden; only terminals named in the list are shown.
        layout_t1.setVisibility(View.GONE);

        RelativeLayout layout_t2 = (RelativeLayout) view.findViewById(R.id.layout_t2);
        TextView txt_t2_timestamp = (TextView) view.findViewById(R.id.txt_t2_timestamp);
        TextView txt_t2_taxi_count = (TextView) view.findViewById(R.id.txt_t2_taxi_count);
        layout_t2.setVisibility(View.GONE);

        RelativeLayout layout_t3 = (RelativeLayout) view.findViewById(R.id.layout_t3);
        TextView txt_t3_timestamp = (TextView) view.findViewById(R.id.txt_t3_timestamp);
        TextView txt_t3_taxi_count = (TextView) view.findViewById(R.id.txt_t3_taxi_count);
        layout_t3.setVisibility(View.GONE);

        RelativeLayout layout_t4 = (RelativeLayout) view.findViewById(R.id.layout_t4);
        TextView txt_t4_timestamp = (TextView) view.findViewById(R.id.txt_t4_timestamp);
        TextView txt_t4_taxi_count = (TextView) view.findViewById(R.id.txt_t4_taxi_count);
        layout_t4.setVisibility(View.GONE);

        for(int i =0; i<list_TaxiNeeded.size(); i++){
            TaxiNeededTerminal t = list_TaxiNeeded.get(i);
            // Ids other than 1–4 are skipped; a repeated id overwrites that row with the later
            // entry.
            switch (t.getId()){
                case 1:
                    layout_t1.setVisibility(View.VISIBLE);
                    txt_t1_timestamp.setText(t.getTimeStamp());
                    txt_t1_taxi_count.setText(Integer.toString(t.getTaxiq()));
                    break;
                case 2:
                    layout_t2.setVisibility(View.VISIBLE);
                    txt_t2_timestamp.setText(t.getTimeStamp());
                    txt_t2_taxi_count.setText(Integer.toString(t.getTaxiq()));
                    break;
                case 3:
                    layout_t3.setVisibility(View.VISIBLE);
                    txt_t3_timestamp.setText(t.getTimeStamp());
                    txt_t3_taxi_count.setText(Integer.toString(t.getTaxiq()));
                    break;
                case 4:
                    layout_t4.setVisibility(View.VISIBLE);
                    txt_t4_timestamp.setText(t.getTimeStamp());
                    txt_t4_taxi_count.setText(Integer.toString(t.getTaxiq()));
                    break;
            }
        }

        dialogTaxineeded.setCanceledOnTouchOutside(true);
        // The blur is removed from both possible targets because the dialog does not record which
        // one it blurred. Only the dialog still current removes dismissTaxiNeededTask, so an old
        // dialog's listener leaves the timer of a later dialog in place.
        dialogTaxineeded.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ViewGroup view = (ViewGroup) getActivity().findViewById(R.id.main_view);
                Blurry.delete(view);
                if (dialogFlightInfo != null) {
                    ViewGroup view2 = (ViewGroup) dialogFlightInfo.findViewById(R.id.view_flightinfo);
                    Blurry.delete(view2);
                }
                if (dialogInterface == dialogTaxineeded) {
                    handler.removeCallbacks(dismissTaxiNeededTask);
                }
            }
        });

        // Tapping anywhere on the popup closes it, removes the blur from both targets and cancels
        // the auto-dismiss.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();

                ViewGroup view = (ViewGroup) getActivity().findViewById(R.id.main_view);
                Blurry.delete(view);
                if (dialogFlightInfo != null) {
                    ViewGroup view2 = (ViewGroup) dialogFlightInfo.findViewById(R.id.view_flightinfo);
                    Blurry.delete(view2);
                }
                handler.removeCallbacks(dismissTaxiNeededTask);
            }
        });

        dialogTaxineeded.setContentView(view);
        dialogTaxineeded.show();

        // Removing before posting leaves exactly one pending auto-dismiss, for this dialog only.
        handler.removeCallbacks(dismissTaxiNeededTask);
        handler.postDelayed(dismissTaxiNeededTask, 10000); // dismiss after 10 seconds

    }

    //----------dialog important notice
    private void showImportantNoticeDialog(String notice_title, String notice_message, String notice_icon_url) {

        // Only one notice dialog exists at a time; any earlier one is closed first.
        dismissImportantNoticeDialog();

        dialogImportantNotice = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar);

        LayoutInflater layoutinflator = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutinflator.inflate(R.layout.dialog_important_notice, null, false);

        TextView txt_title = (TextView) view.findViewById(R.id.txt_title);
        TextView txt_notice = (TextView) view.findViewById(R.id.txt_notice);
        // The transformation and movement method make links in the notice text tappable.
        txt_notice.setTransformationMethod(new LinkTransformationMethod());
        txt_notice.setMovementMethod(LinkMovementMethod.getInstance());
        ImageView img_popup_notice = (ImageView) view.findViewById(R.id.img_popup_notice);
        LinearLayout btn_close = (LinearLayout)view.findViewById(R.id.btn_close);
        // An empty title keeps the layout's default title text.
        if (!"".equals(notice_title)) {
            txt_title.setText(notice_title);
        }
        txt_notice.setText(notice_message);

        // Scales the downloaded image to the image view's current width and keeps its aspect
        // ratio.
        Transformation transformation = new Transformation() {
            @Override public Bitmap transform(Bitmap source) {
                int targetWidth = img_popup_notice.getWidth();

                // For example, an 800×400 source in a 600-pixel-wide view gives ratio 0.5 and a
                // 600×300 result.
                double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                int targetHeight = (int) (targetWidth * aspectRatio);
                Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                if (result != source) {
                    // Same bitmap is returned if sizes are the same
                    source.recycle();
                }
                return result;
            }
            // Picasso folds this key into its cache key for the transformed image.
            @Override public String key() {
                return "square()";
            }
        };
        // Without an image URL the image view is removed; with one, Picasso shows a loading
        // drawable and falls back to a default notice image on error.
        if(!"".equalsIgnoreCase(notice_icon_url)) {
            Uri selectedImageUri = Uri.parse(notice_icon_url);
            Picasso.get().load(selectedImageUri).placeholder(R.drawable.animated_loading).error(R.drawable.img_popup_important_notice).transform(transformation).into(img_popup_notice);
        }else{
            img_popup_notice.setVisibility(View.GONE);
        }

        btn_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogImportantNotice.dismiss();
            }
        });

        dialogImportantNotice.setContentView(view);
        dialogImportantNotice.show();



    }
    //---------------------

    private class OnArrivalFlightClicked implements OnClickListener {

        /**
         * Terminal passed to the flight dialog; the combined row also uses 3.
         */
        int terminal;

        public OnArrivalFlightClicked(int terminal) {
            this.terminal = terminal;
        }

        @Override
        public void onClick(View v) {

            // The flight-info tutorial opens on each tap until the "flight_info" key holds false;
            // the dialog is still built underneath it.
            SharedPreferences preferences = getActivity().getSharedPreferences("tutorial", Context.MODE_PRIVATE);
            boolean showHome = preferences.getBoolean("flight_info", true);

            if (showHome) {
                Intent intent = new Intent(getActivity(), TutorialActivity.class);
                intent.putExtra("type", "flight_info");
                startActivity(intent);
            }
            _terminal = terminal;
            FlurryAgent.logEvent("View [ArrivalFlight T" + Integer.toString(terminal) + "] loaded");
            showDialog();
        }
    }


    /**
     * Turns flight JSON into row maps for ArrivalAdapter. obj.get throws on any missing key, which
     * ends the whole loop. For example, if the third of five flights lacks "transit7", only the
     * first two rows are returned.
     */
    public ArrayList<HashMap<String, Object>> getArrivalList(JSONArray data) {
        ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
        arrayList.clear();

        try {

            for (int i = 0; i < data.length(); i++) {

                JSONObject obj = data.getJSONObject(i);
                HashMap<String, Object> dataMap = new HashMap<String, Object>();

                String tempTransit1 = obj.get("transit1").toString();
                String tempTransit2 = obj.get("transit2").toString();
                String tempTransit3 = obj.get("transit3").toString();
                String tempTransit4 = obj.get("transit4").toString();
                String tempTransit5 = obj.get("transit5").toString();
                String tempTransit6 = obj.get("transit6").toString();
                String tempTransit7 = obj.get("transit7").toString();

                // Each non-empty transit stop adds a line "\n" + via text + " " + stop, so two
                // stops give two extra lines under the origin.
                String transit = "";
                if (!tempTransit1.equals(""))
                    transit += "\n" + getString(R.string.via) + " " + tempTransit1;
                if (!tempTransit2.equals(""))
                    transit += "\n" + getString(R.string.via) + " " + tempTransit2;
                if (!tempTransit3.equals(""))
                    transit += "\n" + getString(R.string.via) + " " + tempTransit3;
                if (!tempTransit4.equals(""))
                    transit += "\n" + getString(R.string.via) + " " + tempTransit4;
                if (!tempTransit5.equals(""))
                    transit += "\n" + getString(R.string.via) + " " + tempTransit5;
                if (!tempTransit6.equals(""))
                    transit += "\n" + getString(R.string.via) + " " + tempTransit6;
                if (!tempTransit7.equals(""))
                    transit += "\n" + getString(R.string.via) + " " + tempTransit7;

                // The "slaves" entry stays null when the key is absent; otherwise it holds each
                // element as a string.
                String[] slaves = null;
                if (obj.has("slaves")) {
                    JSONArray ja_slaves = obj.getJSONArray("slaves");
                    slaves = new String[ja_slaves.length()];
                    for (int rowindex = 0; rowindex < ja_slaves.length(); rowindex++) {
                        slaves[rowindex] = ja_slaves.get(rowindex).toString();
                    }
                }

                String temp_city = obj.get("display_origin").toString() + transit;

                String city_code = obj.get("origin").toString();

                String flightno = obj.get("flightno").toString();

                String display_terminal = obj.get("display_terminal").toString();

                String display_airline = obj.get("display_airline").toString();

                String display_airline_zh = obj.get("display_airline_zh").toString();

                String display_belt = obj.get("display_belt").toString();

                String status = obj.get("status").toString();

                String status_zh = obj.get("status_zh").toString();

                String scheduled_time = obj.get("scheduled_time").toString();
                String estimated_time = obj.get("estimated_time").toString();
                String display_time = obj.get("display_time").toString();
                String scheduled_date = obj.get("scheduled_date").toString();
                String display_date = obj.get("display_date").toString();

                dataMap.put("display_date", display_date);
                dataMap.put("scheduled_date", scheduled_date);
                dataMap.put("scheduled_time", scheduled_time);
                dataMap.put("display_time", display_time);
                dataMap.put("estimated_time", estimated_time);
                dataMap.put("city", temp_city);
                dataMap.put("city_code", temp_city);
                dataMap.put("appendix", transit);
                // This second put replaces the combined city text stored under city_code two lines
                // up, so the map ends up with the origin code.
                dataMap.put("city_code", city_code);
                dataMap.put("flightno", flightno);
                dataMap.put("display_terminal", display_terminal);
                dataMap.put("display_airline", display_airline);
                dataMap.put("display_airline_zh", display_airline_zh);
                dataMap.put("display_belt", display_belt);
                dataMap.put("status", status);
                dataMap.put("status_zh", status_zh);
                dataMap.put("slaves", slaves);

                arrayList.add(dataMap);

            }
        } catch (Exception je) {
            je.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Replaces "city" with the asset file's name wherever a row's city_code matches the file's
     * "code". The rows are changed in place and the same list is returned. Any failure stops the
     * replacement and returns the list as changed so far.
     */
    public ArrayList<HashMap<String, Object>> replaceCityName(ArrayList<HashMap<String, Object>> origList) {

        try {
            String jsonString = readFromStream();

            JSONArray jArray = new JSONArray(jsonString);

            for (int rowindex = 0; rowindex < jArray.length(); rowindex++) {
                JSONObject jObject = jArray.getJSONObject(rowindex);
                String temp_code = jObject.getString("code");
                String temp_city = jObject.getString("name");
                jObject.getString("name_zh");

                for (int i = 0; i < origList.size(); i++) {
                    if (temp_code.equals(origList.get(i).get("city_code"))) {
                        origList.get(i).put("city", temp_city);
                    }
                }

            }

        } catch (Exception e) {
        }
        return origList;

    }

    /**
     * Loads json/city.json from the app assets. new String uses the platform default charset.
     */
    public String readFromStream() throws IOException {
        String string = null;

        String filename = "json" + File.separator + "city.json";
        InputStream inputStream = getActivity().getAssets().open(filename);

        byte[] buffer = new byte[inputStream.available()];
        inputStream.read(buffer);
        inputStream.close();
        string = new String(buffer);

        return string;
    }
}
