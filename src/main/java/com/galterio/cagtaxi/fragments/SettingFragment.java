/*
 * Builds the settings screen: a list whose rows open sub-screens, a version label and a logout
 * button. onCreateView inflates the layout, binds the views through addWidgets, then wires up the
 * list and the button, so addWidgets must run after view is set and before any listener uses the
 * fields. List rows either push fragments onto this fragment's child back stack or start an
 * activity. Logout posts a notification-setting request. Only the success callback in
 * PostNotificationSettingListener clears the stored identity and sends the user to registration.
 */
package com.galterio.cagtaxi.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.activities.RegistrationProfileActivity;
import com.galterio.cagtaxi.activities.TutorialActivity;
import com.galterio.cagtaxi.adapter.SettingAdapter;
import com.galterio.cagtaxi.helpers.Constants;
import com.galterio.cagtaxi.helpers.Helpers;
import com.galterio.cagtaxi.helpers.LocalizationHelper;
import com.galterio.cagtaxi.helpers.Prefs;
import com.galterio.cagtaxi.helpers.WSHelper.WSHelper;
import com.galterio.cagtaxi.helpers.WSHelper.WSListener;
import com.flurry.android.FlurryAgent;

import org.json.JSONArray;

public class SettingFragment extends Fragment {
    ListView lstSetting;
    TextView txt_title;
    TextView txt_version;

    Button btn_logout;

    View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored locale, default en when none is saved. A value of ms becomes my for the
        // about-page address; any other value is used unchanged.
        String localPref = Prefs.getPrefs().getString("LOCAL", "en");

        String param = localPref;
        if(localPref.equals("ms")){
            param = "my";
        }

        // Built once per view creation, so a locale change made while this screen exists only
        // takes effect once the view is created again.
        final String ABOUT_URL = "https://static.example/public/html/taxi/about_the_app_" + param + ".html";

        view =  inflater.inflate(R.layout.fragment_setting, container, false);

        addWidgets();

        SettingAdapter adapter = new SettingAdapter(getActivity());
        lstSetting.setAdapter(adapter);
        txt_version.setText("Ver - 2.0.11");

        btn_logout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Logout clicked");

                WSHelper wsHelper = new WSHelper("wsNotificationSetting");
                // Sends six false flags, the stored GUID and true. The local session is cleared
                // only in onPostNotificationSetting, so a failed request leaves the user logged
                // in.
                wsHelper.postNotificationSetting(new PostNotificationSettingListener(getContext()), false, false, false, false, false, false, Prefs.getGUID(), true);
            }
        });

        lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Rows map by index: 0 account, 1 tutorial, 2 language, 3 notifications, 5 terms,
                // 6 about. Any other index, such as 4, does nothing here.
                if(position == 0){
                    // The child fragment manager is used, so R.id.content must lie inside this
                    // fragment's own layout, and back presses unwind these screens before leaving
                    // settings.
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    AccountFragment detailFragment = new AccountFragment();
                    ft.addToBackStack(null);
                    ft.replace(R.id.content, detailFragment);
                    ft.commit();
                }else if(position == 1){
                    Intent newActivity = new Intent(getActivity(),TutorialActivity.class);
                    // Tells TutorialActivity which tutorial set to show; the key is shared through
                    // Constants.
                    newActivity.putExtra(Constants.TUT_TYPE, "settings");
                    startActivity(newActivity);
                }else if(position == 2){
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    LanguageSettingFragment detailFragment = new LanguageSettingFragment();
                    ft.addToBackStack(null);
                    ft.replace(R.id.content, detailFragment);
                    ft.commit();
                }else if(position == 3){
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    NotificationSettingFragment detailFragment = (NotificationSettingFragment) NotificationSettingFragment.newInstance();
                    ft.addToBackStack(null);
                    ft.replace(R.id.content, detailFragment);
                    ft.commit();
                }
                else if(position == 5){
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    // The terms page address is fixed and does not follow the locale, unlike the
                    // about page built above.
                    WebFragment detailFragment = (WebFragment) WebFragment.newInstance("https://static.example/public/html/taxi/eula_en.html",
                            getResources().getString(R.string.setting_term));
                    ft.addToBackStack(null);
                    ft.replace(R.id.content, detailFragment);
                    ft.commit();
                }
                else if(position == 6){
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    WebFragment detailFragment = (WebFragment) WebFragment.newInstance(ABOUT_URL,
                            getResources().getString(R.string.setting_about));
                    ft.addToBackStack(null);
                    ft.replace(R.id.content, detailFragment);
                    ft.commit();
                }
            }
        });
        txt_title.setText(getString(R.string.tab_settings));

        FlurryAgent.logEvent("View [Settings] loaded");
        return view;

    }

    /**
     * Looks the views up in the inflated view, so view must be assigned first. A missing id leaves
     * the field null and the later setter calls fail.
     */
    private void addWidgets(){
        lstSetting = view.findViewById(R.id.lstSetting);
        txt_version = view.findViewById(R.id.txt_version);
        btn_logout = view.findViewById(R.id.btn_logout);
        txt_title = view.findViewById(R.id.lblActionBarTitle);
    }

    private class PostNotificationSettingListener extends WSListener {
        public PostNotificationSettingListener(Context ctx) {
            super(ctx);
        }

        @Override
        public void onPostNotificationSetting(JSONArray data){
            // Session state is cleared before registration starts, so the new activity begins
            // without a stored GUID.
            Prefs.removeGUID();
            Prefs.resetRef();

            // Re-applies the stored locale to the activity before handing over.
            new LocalizationHelper(getActivity());

            Intent newActivity = new Intent(getActivity(), RegistrationProfileActivity.class);
            startActivity(newActivity);
            // Finishing the host removes it from the task, so pressing back from registration does
            // not return to settings.
            getActivity().finish();
        }

        @Override public void onWSError(String message, String route){
            // Errors from other routes are ignored here; only failures of the
            // notification-settings call show a dialog.
            if (route.contains("notification_settings")){
                Helpers.showSimpleDialogAlert(getContext(), message);
            }
        }
    }
}
