/*
 * Lets the user choose among the codes "en", "zh" and "ms" and applies the choice through the
 * server. strLocale holds the pending choice and currentLocale the language in effect; both start
 * from the "LOCAL" preference and are then overwritten, along with the preference, by the server's
 * answer to getLanguageSetting. The language buttons only change strLocale and redraw the ticks,
 * and Apply posts strLocale. When the post returns with a changed language, the returned value is
 * saved and MainActivity is started again; otherwise the back stack is popped.
 */
package com.galterio.cagtaxi.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.activities.MainActivity;
import com.galterio.cagtaxi.helpers.Helpers;
import com.galterio.cagtaxi.helpers.LocalizationHelper;
import com.galterio.cagtaxi.helpers.Prefs;
import com.galterio.cagtaxi.helpers.WSHelper.WSHelper;
import com.galterio.cagtaxi.helpers.WSHelper.WSListener;
import com.flurry.android.FlurryAgent;

import org.json.JSONArray;
import org.json.JSONException;

public class LanguageSettingFragment extends Fragment {

    View view;
    TextView txt_title;
    ImageView img_back;
    ImageView img_englishtick;
    ImageView img_chinesetick;
    ImageView img_bahasatick;

    Button btn_english;
    Button btn_chinese;
    Button btn_bahasa;
    Button btn_apply;

    /**
     * Pending selection, compared with currentLocale when the post returns to decide whether a
     * restart is needed.
     */
    String strLocale = "";
    /**
     * Language in effect, as read from the preference or last reported by the server.
     */
    String currentLocale = "en";
    /**
     * The "LOCAL" key in these preferences is rewritten by each successful server reply.
     */
    private SharedPreferences pref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_language_setting, container, false);
        this.pref = Prefs.getPrefs();
        // Falls back to "en" when no preference is stored; the server reply in
        // onGetLanguageSetting replaces it.
        strLocale = pref.getString("LOCAL", "en");
        currentLocale = strLocale;

        addWidgets();

        WSHelper wsHelper = new WSHelper("wsLanguageSetting");
        wsHelper.getLanguageSetting(new PostLanguageSettingListener(getContext()), Prefs.getGUID(), true);

        FlurryAgent.logEvent("View [LanguageSetting] loaded");

        return view;
    }

    private void addWidgets() {

        txt_title = (TextView) view.findViewById(R.id.lblActionBarTitle);
        txt_title.setText(getString(R.string.language));

        img_back = (ImageView) view.findViewById(R.id.img_back);
        img_back.setVisibility(View.VISIBLE);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // popBackStack with a null name and the inclusive flag pops every back stack
                // entry, not just this fragment.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        btn_english = (Button) view.findViewById(R.id.btn_english);
        btn_chinese = (Button) view.findViewById(R.id.btn_chinese);
        btn_bahasa = (Button) view.findViewById(R.id.btn_bahasa);

        btn_apply = (Button) view.findViewById(R.id.btn_apply);

        img_bahasatick = (ImageView) view.findViewById(R.id.img_bahasatick);
        img_chinesetick = (ImageView) view.findViewById(R.id.img_chinesetick);
        img_englishtick = (ImageView) view.findViewById(R.id.img_englishtick);

        toggleTick();

        btn_english.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                strLocale = "en";
                toggleTick();
            }
        });

        btn_chinese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                strLocale = "zh";
                toggleTick();
            }
        });

        btn_bahasa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                strLocale = "ms";
                toggleTick();
            }
        });

        btn_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posts the pending code even when it equals currentLocale; in that case the reply
                // only pops the back stack.
                WSHelper wsHelper = new WSHelper("wsLanguageSetting");
                wsHelper.postLanguageSetting(new PostLanguageSettingListener(getContext()), Prefs.getGUID(), strLocale, true);
            }
        });
    }

    /**
     * Shows exactly one tick, and any unrecognised code falls back to the English tick.
     */
    private void toggleTick() {
        switch (strLocale) {
            case "en":
                img_englishtick.setVisibility(View.VISIBLE);
                img_bahasatick.setVisibility(View.GONE);
                img_chinesetick.setVisibility(View.GONE);

                break;
            case "zh":
                img_englishtick.setVisibility(View.GONE);
                img_bahasatick.setVisibility(View.GONE);
                img_chinesetick.setVisibility(View.VISIBLE);

                break;
            case "ms":
                img_englishtick.setVisibility(View.GONE);
                img_bahasatick.setVisibility(View.VISIBLE);
                img_chinesetick.setVisibility(View.GONE);
                break;
            default:
                img_englishtick.setVisibility(View.VISIBLE);
                img_bahasatick.setVisibility(View.GONE);
                img_chinesetick.setVisibility(View.GONE);
                break;
        }
    }

    private class PostLanguageSettingListener extends WSListener {

        public PostLanguageSettingListener(Context c) {
            super(c);
        }

        @Override
        public void onPostLanguageSetting(JSONArray jsonp) {
            try {
                // The comparison runs before the response is read: with currentLocale "zh" and
                // strLocale "en" they differ, so the server's returned language is stored and the
                // app restarts.
                if (!currentLocale.equals(strLocale)) {
                    currentLocale = jsonp.optJSONObject(0).getString("language");
                    strLocale = jsonp.optJSONObject(0).getString("language");
                    pref.edit().putString("LOCAL", strLocale).apply();

                    // The preference is written before the helper is built and MainActivity is
                    // started, and this activity is then finished.
                    new LocalizationHelper(getActivity());
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MainActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onGetLanguageSetting(JSONArray jsonp) {
            try {
                // Both values take the server's language, so nothing is pending and the ticks
                // follow it.
                currentLocale = jsonp.optJSONObject(0).getString("language");
                strLocale = jsonp.optJSONObject(0).getString("language");
                pref.edit().putString("LOCAL", strLocale).apply();
                toggleTick();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Acts only when the failed call's name contains "language_settings"; it then shows the
         * error and leaves the screen by popping the whole back stack.
         */
        @Override
        public void onWSError(String error, String lastWS) {
            //双重确认
            if (lastWS.contains("language_settings")) {
                Helpers.showSimpleDialogAlert(getContext(), error);
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }
}
