/*
 * Hosts the main screen: a non-swipeable pager whose pages are switched only through a row of tab
 * buttons. On create it sends the stored GUID and FCM token to the server and asks for
 * notification permission on newer Android versions. It also attaches one shared click listener to
 * every tab. A click maps the tapped tab's text view id to a page index, may first open a
 * tutorial, and calls changePage, which moves the pager and restyles every tab. Each resume asks
 * the server for the minimum required version and shows a blocking dialog linking to the store
 * when the installed build is older.
 */
package com.galterio.cagtaxi.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.adapter.CustomPagerAdapter;
import com.galterio.cagtaxi.helpers.Prefs;
import com.galterio.cagtaxi.helpers.WSHelper.WSHelper;
import com.galterio.cagtaxi.helpers.WSHelper.WSListener;
import com.galterio.cagtaxi.views.NonSwipeableViewPager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CAGTaxiActivity {
    public static HashMap<String, String> LOCAL_HASHMAP;
    public static String LocalizationJsonString = "";
    NonSwipeableViewPager pgrContent;
    TextView txtHome, txtAccount, txtInfo, txtSettings, txtFeedback;
    ViewGroup linButtons;
    LinearLayout cardContainer;
    CustomPagerAdapter adapter;
    private FrameLayout[] buttons;
    /**
     * Index of the page last chosen through changePage.
     */
    private int _prepage = 0;
    /**
     * Tab icons per tab index, plain for unselected and white for selected. Both arrays have five
     * entries, so tab i must correspond to page i.
     */
    private int[] drawables, drawables_selected;
    /**
     * The current update dialog, kept so it can be dismissed before another check shows a new one
     * and when the activity is destroyed.
     */
    AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (getActionBar() != null) {
            getActionBar().setTitle("Broadcast Info");
        }
        updateToken();
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so on older
        // versions the request is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
        pgrContent = (NonSwipeableViewPager) findViewById(R.id.pgrContent);
        txtHome = (TextView) findViewById(R.id.txt_home);
        txtAccount = (TextView) findViewById(R.id.txt_account);
        txtInfo = (TextView) findViewById(R.id.txt_info);
        txtSettings = (TextView) findViewById(R.id.txt_settings);
        linButtons = (ViewGroup) findViewById(R.id.linButtons);
        cardContainer = (LinearLayout) findViewById(R.id.card_container);

        // One slot per child of the tab row; every child must be a FrameLayout, or the cast below
        // throws.
        buttons = new FrameLayout[linButtons.getChildCount()];

        for (int i = 0; i < linButtons.getChildCount(); i++) {
            buttons[i] = (FrameLayout) linButtons.getChildAt(i);
            buttons[i].setOnClickListener(mTabClickListener);
        }

        adapter = new CustomPagerAdapter(this.getSupportFragmentManager());
        adapter.setContext(this);

        pgrContent.setAdapter(adapter);
        pgrContent.setCurrentItem(0);
        // Keeps up to five pages on each side of the current one alive, so switching tabs does not
        // recreate their fragments.
        pgrContent.setOffscreenPageLimit(5);

        drawables = new int[]{R.drawable.ic_home, R.drawable.ic_flight, R.drawable.ic_feedback, R.drawable.ic_menu_notifications, R.drawable.ic_settings};
        drawables_selected = new int[]{R.drawable.ic_home_white, R.drawable.ic_flight_white, R.drawable.ic_feedback_white, R.drawable.ic_menu_notifications_white, R.drawable.ic_settings_white};


    }

    private void updateToken() {
        WSHelper wsHelper = new WSHelper("update_token");
        // The server reply is only logged; the GUID and token are read from stored preferences.
        wsHelper.updateToken(new WSListener(getApplicationContext()) {
            @Override
            public void onUpdateToken(JSONArray response) {
                super.onUpdateToken(response);
                Log.d("onUpdateToken", response.toString());
            }
        }, Prefs.getGUID(), Prefs.getFCMToken());
    }

    View.OnClickListener mTabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // A tab holds its text view either directly or inside one nested FrameLayout.
            // Unwrapping one level reaches the text view whose id picks the page.
            View child = ((FrameLayout) view).getChildAt(0);
            if (child instanceof FrameLayout) {
                child = ((FrameLayout) child).getChildAt(0);
            }
            SharedPreferences sharedPreferences = getSharedPreferences("tutorial", MODE_PRIVATE);

            // Ids map to pages as home 0, account 1, feedback 2, info 3 and settings 4. Home
            // switches page first and then opens its tutorial, while feedback and info open the
            // tutorial before switching. A tutorial opens while its key in the "tutorial"
            // preferences is missing or true.
            switch (child.getId()) {
                case R.id.txt_home:
                    changePage(0);
                    if (sharedPreferences.getBoolean("home", true)) {
                        Intent intent = new Intent(MainActivity.this, TutorialActivity.class);
                        intent.putExtra("type", "home");
                        startActivity(intent);
                    }
                    break;
                case R.id.txt_account:
                    changePage(1);
                    break;
                case R.id.txt_feedback:
                    if (sharedPreferences.getBoolean("feedback", true)) {
                        Intent intent = new Intent(MainActivity.this, TutorialActivity.class);
                        intent.putExtra("type", "feedback");
                        startActivity(intent);
                    }
                    changePage(2);
                    break;
                case R.id.txt_info:
                    if (sharedPreferences.getBoolean("notifications", true)) {
                        Intent intent = new Intent(MainActivity.this, TutorialActivity.class);
                        intent.putExtra("type", "notifications");
                        startActivity(intent);
                    }
                    changePage(3);
                    break;
                case R.id.txt_settings:
                    changePage(4);
                    break;
            }
        }
    };

    public void changePage(int pageNo) {
        pgrContent.setCurrentItem(pageNo, false);
        if (pageNo == 4) {
            // FragmentPagerAdapter tags each page fragment with the pager id and the position.
            // Rebuilding that tag finds the settings fragment without holding a reference to it.
            String name = "android:switcher:" + R.id.pgrContent + ":" + pgrContent.getCurrentItem();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(name);
            if (fragment != null) {
                // A null name with POP_BACK_STACK_INCLUSIVE clears the settings page's whole child
                // back stack, so selecting that tab always shows its first screen.
                fragment.getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

        for (int i = 0; i < linButtons.getChildCount(); i++) {
            View child = buttons[i].getChildAt(0);
            // Replaces a wrapping tab in the array with its inner FrameLayout, so from then on
            // buttons[i] holds the text view as child 0. The click listener set in onCreate stays
            // on the outer view.
            if (child instanceof FrameLayout) {
                buttons[i] = (FrameLayout) child;
            }

            // Resets every tab except the selected one. For example, changePage(2) restores the
            // plain icon and colours on tabs 0, 1, 3 and 4, and the lines after the loop give tab
            // 2 the white icon and the selected background.
            if (i != pageNo) {
                child = buttons[i].getChildAt(0);
                TextView txt = (TextView) buttons[i].getChildAt(0);
                txt.setCompoundDrawablesWithIntrinsicBounds(0, drawables[i], 0, 0);
                txt.setBackgroundColor(getResources().getColor(R.color.unselectedcolor));
                txt.setTextColor(getResources().getColor(R.color.black));
            }
        }
        TextView txt = (TextView) buttons[pageNo].getChildAt(0);
        txt.setCompoundDrawablesWithIntrinsicBounds(0, drawables_selected[pageNo], 0, 0);
        txt.setBackgroundColor(getResources().getColor(R.color.selectedcolor));
        txt.setTextColor(getResources().getColor(R.color.white));
        _prepage = pageNo;
    }

    private void checkForUpdates() {
        WSHelper helper = new WSHelper("GETFLIGHTHELPER");
        helper.getMandatoryVersion(new MainActivityListner(this));
    }

    @Override
    public void onDestroy() {
        // The update dialog comes back from the check on the next resume.
        if (alert != null) {
            alert.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkForUpdates();
    }

    private class MainActivityListner extends WSListener {
        public MainActivityListner(Context ctx) {
            super(ctx);
        }

        @Override
        public void onGetMandatoryVersion(JSONArray json) {
            try {
                JSONObject json_version = json.getJSONObject(0);
                String title = json_version.getString("title");
                String msg = json_version.getString("message");
                int android_ver = json_version.getInt("android");

                // versionCode is the installed build number, compared against the server's
                // "android" value.
                int code = getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                // Dismissing any dialog still showing stops repeated resumes from stacking update
                // dialogs.
                if (alert != null) {
                    if (alert.isShowing()) {
                        alert.dismiss();
                    }
                }
                // Only a strictly newer required version shows the dialog. For example, server 42
                // against installed 41 shows it, while 42 against 42 shows nothing.
                if (android_ver > code) {
                    // The dialog is non-cancelable and has a single Proceed button. After the user
                    // presses it and comes back, onResume runs the check again.
                    alert = new AlertDialog.Builder(getContext())
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galterio.cagtaxi")));
                                    } catch (ActivityNotFoundException anfe) {
                                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.galterio.cagtaxi")));
                                    }
                                }
                            }).create();
                    alert.show();
                }
            } catch (JSONException e) {
                // A malformed reply or a missing field only prints the stack trace, and no dialog
                // is shown.
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
