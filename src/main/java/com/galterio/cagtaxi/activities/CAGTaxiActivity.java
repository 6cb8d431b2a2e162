/*
 * Base activity for the app's screens. It starts analytics on start and ends the session on stop.
 * On resume it sets a shared foreground flag, constructs a localization helper and wipes both
 * posted and pending notification messages.
 */
package com.galterio.cagtaxi.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galterio.cagtaxi.CAGTaxi;
import com.galterio.cagtaxi.helpers.LocalizationHelper;
import com.flurry.android.FlurryAgent;

public class CAGTaxiActivity extends AppCompatActivity {


    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.init(this, "FLURRY_API_KEY_PLACEHOLDER");
    }

    @Override
    protected void onResume() {
        super.onResume();
        new LocalizationHelper(CAGTaxiActivity.this);
        // onPause clears this flag again, so it is true only between resume and pause of a screen
        // built on this class.
        CAGTaxi.getInstance().isForeground = true;
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
        clearNotifications();
    }


    @Override
    public void onCreate(Bundle b, PersistableBundle pb) {
        super.onCreate(b, pb);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CAGTaxi.getInstance().isForeground = false;
    }


    /**
     * Empties both the in-memory message list and its stored copy under "noti_messages" in the
     * "Authentication" preferences, so the two stay in step.
     */
    private void clearNotifications() {
        CAGTaxi.getInstance().noti_messages.clear();
        SharedPreferences sp = getSharedPreferences("Authentication", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("noti_messages", "");
        spe.apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
