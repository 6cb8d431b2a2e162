/*
 * Shows the splash image and waits for two conditions before leaving: EULA acceptance and
 * completion of a background loader. Showtime is triggered from both the EULA path and the loader
 * path. An atomic flag makes sure navigation happens at most once. The move to the next screen is
 * delayed so the splash stays up at least MIN_SPLASH_DURATION_MILLIS after onCreate. The next
 * screen is MainActivity when a GUID is stored, otherwise RegistrationProfileActivity.
 */
package com.galterio.cagtaxi.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galterio.cagtaxi.CAGTaxi;
import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.helpers.Eula;
import com.galterio.cagtaxi.helpers.Prefs;
import com.galterio.cagtaxi.helpers.SplashHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class SplashActivity extends CAGTaxiActivity implements Eula.OnEulaAgreedTo {

    /**
     * Example: if both conditions are met 1200 ms after onCreate, navigation waits another 1800
     * ms.
     */
    private static final long MIN_SPLASH_DURATION_MILLIS = 3000;

    private final AtomicBoolean showtime = new AtomicBoolean(false);
    private boolean eulaAccepted = false;
    private boolean loadingFinished = false;
    private long startTime;
    private ImageView imgSplash;

    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        CAGTaxi.getInstance().fromBackground = true;
        SplashHelper.downloadSplashScreens(this);
        addWidgets();
        SplashHelper.setSplashScreen(SplashActivity.this, imgSplash);

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };

        // Recorded before the loader starts, so the delta in Showtime is measured from this point.
        startTime = System.currentTimeMillis();
        // Created on the UI thread in onCreate, so work posted to it by DataLoader runs on the
        // main thread.
        Handler handler = new Handler();
        DataLoader dataLoader = new DataLoader(handler);
        dataLoader.start();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A true result is treated as agreement already given, so the EULA condition is met
        // immediately. Otherwise onEulaAgreedTo meets it later.
        if (Eula.show(SplashActivity.this)) {
            eulaAccepted = true;
            new Showtime().start();
        }
    }

    private void addWidgets() {
        imgSplash = (ImageView) findViewById(R.id.imgSplash);
    }

    private void checkForCrashes() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing here removes the splash once another activity covers it, and the isFinishing
        // check in Showtime then blocks any pending navigation.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration made in DataLoader.run.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onEulaAgreedTo() {
        // The EULA-side trigger. Showtime only proceeds if the loader has also finished.
        eulaAccepted = true;
        new Showtime().start();
    }

    private class DataLoader extends Thread {

        private Handler handler;

        public DataLoader(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // Registration happens on the loader thread before the loading flag is set.
            LocalBroadcastManager.getInstance(SplashActivity.this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("fcm_registration_complete"));

            loadingFinished = true;

            // The Showtime object is posted as a Runnable, so its run executes on the main thread
            // rather than as a started thread.
            handler.post(new Showtime());
        }
    }

    private class Showtime extends Thread {
        @Override
        public void run() {
            // Showtime is started from both the EULA path and the loader path, on different threads.
            // This flag, set atomically, lets only the first run that finds all conditions met do
            // the navigation.
            if (showtime.get())
                return;

            // A missing condition returns without setting the flag, so the other path's later run
            // can still navigate.
            if (!eulaAccepted)
                return;

            if (!loadingFinished)
                return;
            // compareAndSet decides the single winner even if both runs pass the checks above at
            // the same moment. The earlier get is only a quick exit.
            if (!showtime.compareAndSet(false, true))
                return;

            final long delta = System.currentTimeMillis() - startTime;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This Handler is created inside runOnUiThread, so the delayed navigation runs
                    // on the main thread.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (isFinishing())
                                return;

                            // The GUID is written by RegistrationProfileActivity.onProfileSaved,
                            // so a completed registration skips straight to the main screen.
                            if (Prefs.getGUID() != null) {
                                Intent main = new Intent(SplashActivity.this, MainActivity.class);
                                startActivity(main);
                            } else {
                                Intent reg = new Intent(SplashActivity.this, RegistrationProfileActivity.class);
                                startActivity(reg);
                            }
                        }
                    }, Math.max(MIN_SPLASH_DURATION_MILLIS - delta, 0));
                }
            });
        }
    }
}
