/*
 * Gates an activity behind a one-time licence agreement stored in a private preferences file. show
 * returns true at once when the accepted flag is set. Otherwise it shows a dialog holding a
 * WebView page and returns false without waiting. Accepting writes the flag and notifies the
 * activity if it implements OnEulaAgreedTo; refusing or cancelling finishes it. readEula caches
 * the asset text in a static field shared by all callers.
 */
package com.galterio.cagtaxi.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.galterio.cagtaxi.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class Eula {

    private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
    private static final String PREFERENCES_EULA = "eula";
    private static final String ASSET_EULA = "eula.txt";
    /**
     * Static, so it lives for the process and is shared across activities; it stays null until
     * readEula runs.
     */
    private static String content;

    public interface OnEulaAgreedTo {
        /**
         * Called when the user has agreed to the EULA.
         */
        void onEulaAgreedTo();
    }

    /**
     * Displays the EULA if necessary.
     *
     * @param activity The Activity to finish if the user decides not to
     * accept the EULA.
     * @return Whether the user has agreed already.
     */
    public static boolean show(final Activity activity) {
        boolean agreed = false;
        final SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
        // The flag defaults to false, so a fresh install or cleared app data shows the dialog.
        if(prefs.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
            agreed = true;
        }else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Cancelable, so a back press reaches the cancel listener and, like refusing, finishes
            // the activity.
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is stored before the callback, so a show call made from
                    // onEulaAgreedTo already returns true.
                    accept(prefs);
                    if (activity instanceof OnEulaAgreedTo) {
                        ((OnEulaAgreedTo) activity).onEulaAgreedTo();
                    }
                }
            });
            builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    refuse(activity);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    refuse(activity);
                }
            });

            // Reads the asset only when the cache is null or empty. After a failed read the cache
            // is empty, so the next call tries again.
            if(content==null||content.length()==0) {
                readEula(activity);
            }

            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.dialog_eula, null);

            WebView wbBrowser = view.findViewById(R.id.webView);
            wbBrowser.setWebChromeClient(new WebChromeClient());
            wbBrowser.setWebViewClient(new WebViewClient());
            wbBrowser.getSettings().setJavaScriptEnabled(true);
            wbBrowser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            wbBrowser.loadUrl("https://static.example/public/html/taxi/eula_en.html");

            builder.setView(view);

            // Callers must treat the false return as pending and wait for onEulaAgreedTo.
            builder.create().show();
        }
        return agreed;
    }

    /**
     * Stores the acceptance of the EULA inside the SharedPreferences of this app.
     */
    private static void accept(SharedPreferences prefs) {
        // commit writes synchronously, so the flag is on disk before the callback runs.
        prefs.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
    }

    /**
     * Finishes the passed Activity.
     */
    private static void refuse(Activity activity) {
        activity.finish();
    }

    /**
     * Reads the EULA from an asset and returns it as a String.
     */
    public static String readEula(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
        // Once accepted, the asset is not read, and whatever is cached is returned, possibly null.
        if (!prefs.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
            BufferedReader in = null;
            String line;
            try {
                in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_EULA)));
                StringBuilder buffer = new StringBuilder();
                while((line = in.readLine()) != null) {
                    // readLine strips line endings, so each line gets one newline back; a file
                    // with lines a and b becomes "a\nb\n".
                    buffer.append(line).append('\n');
                }
                content = buffer.toString();
            } catch (IOException e) {
                // An unreadable or missing asset yields an empty string rather than an exception.
                content = "";
            } finally {
                closeStream(in);
            }
        }
        return content;
    }

    /**
     * Closes the specified stream.
     * @param stream The stream to close.
     */
    private static void closeStream(Closeable stream) {
        // in is still null if opening the asset failed, hence the check.
        if(stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }
}
