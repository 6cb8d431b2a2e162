/*
 * Hosts the profile fragment during registration or profile editing. It passes the launch extras
 * to the fragment, hides the soft keyboard, and opens the boarding screen when the preference asks
 * for it. When the fragment reports a save, the returned GUID is stored, and the activity either
 * continues to MainActivity or returns RESULT_OK to its caller. Each time the screen resumes, it
 * asks the web service for the minimum app version. If the installed version code is lower, it
 * shows a dialog that cannot be cancelled and that opens the store listing.
 */
package com.galterio.cagtaxi.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.fragments.ProfileFragment;
import com.galterio.cagtaxi.helpers.Prefs;
import com.galterio.cagtaxi.helpers.WSHelper.WSHelper;
import com.galterio.cagtaxi.helpers.WSHelper.WSListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationProfileActivity extends CAGTaxiActivity implements ProfileFragment.OnProfileSavedListener {

    /**
     * Kept across resumes so the dialog from an earlier version check can be dismissed before a
     * new one is built.
     */
    AlertDialog alert;
    /**
     * Launch extras. SplashActivity starts this screen with none when no GUID is stored, and
     * onProfileSaved treats that null as the cue to continue to MainActivity.
     */
    Bundle extra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_profile);
        ProfileFragment frg = (ProfileFragment) getSupportFragmentManager().findFragmentById(R.id.frgProfile);
        Intent intent = getIntent();
        extra = intent.getExtras();
        // Extras may be null here; the fragment receives them as they are.
        frg.setProfile(extra);

        // getCurrentFocus is null when no view has focus yet. A throwaway View still supplies a
        // window token so hideSoftInputFromWindow can be called.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // The boarding screen opens on top, and this screen stays underneath to be returned to.
        if (Prefs.getShowBoarding()) {
            Intent i = new Intent(this, BoardingActivity.class);
            startActivity(i);
        }
    }

    @Override
    public void onProfileSaved(String guid) {
        Prefs.setGUID(guid);
        // Only a launch without extras goes on to MainActivity. Otherwise finishing returns
        // RESULT_OK to whatever started this screen.
        if (extra == null) {
            Intent main = new Intent(RegistrationProfileActivity.this, MainActivity.class);
            RegistrationProfileActivity.this.startActivity(main);
        }

        // The result is set before finish so a caller that started this screen for a result
        // receives RESULT_OK.
        setResult(RESULT_OK);
        RegistrationProfileActivity.this.finish();
    }

    @Override
    public void onProfileCancelled() {
        RegistrationProfileActivity.this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new request is made on every resume, so the version check runs again when the user
        // comes back from the store page.
        WSHelper ws = new WSHelper("GETFLIGHTHELPER");
        ws.getMandatoryVersion(new RegistrationProfileListener(this));
    }

    private class RegistrationProfileListener extends WSListener {

        public RegistrationProfileListener(Context context) {
            super(context);
        }

        @Override
        public void onGetMandatoryVersion(JSONArray jsonArr) {
            try {
                // Only the first element is read. An empty array or a missing field throws
                // JSONException, which is caught below, and no dialog is shown.
                JSONObject json = jsonArr.getJSONObject(0);

                String title = json.getString("title");
                final String message = json.getString("message");
                int android = json.getInt("android");

                int thisVersionCode = getContext().getPackageManager()
                        .getPackageInfo(RegistrationProfileActivity.this.getPackageName(), 0).versionCode;

                // Any earlier dialog is closed first, so repeated resumes never stack dialogs. If
                // the app is now up to date, the old one is closed and nothing replaces it.
                if (alert != null && alert.isShowing())
                    alert.dismiss();

                // Example: the server returns android 42 and the installed versionCode is 40, so
                // the dialog is shown. With 40 against 40, nothing is shown.
                if (android > thisVersionCode) {
                    // setCancelable(false) stops the back button and outside taps from closing the
                    // dialog, leaving Proceed as the only action.
                    alert = new AlertDialog.Builder(getContext()).setCancelable(false).setTitle(title)
                            .setMessage(message)
                            .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Tries the market: URI first. If no app can handle it,
                                    // ActivityNotFoundException falls back to the web listing.
                                    try {
                                        getContext().startActivity(
                                                new Intent(Intent.ACTION_VIEW, Uri
                                                        .parse("market://details?id=com.galterio.cagtaxi")));
                                    } catch (ActivityNotFoundException anfe) {
                                        getContext().startActivity(
                                                new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("https://play.google.com/store/apps/details?id=com.galterio.cagtaxi")));
                                    }
                                }
                            }).create();
                    alert.show();
                }
            } catch (JSONException e) {
                // Parse and package-lookup failures are only logged, and the screen stays usable.
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
