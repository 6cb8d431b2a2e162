/*
 * Shows the driver's shift, vehicle number and taxi company, fetched again from the profile web
 * service each time the fragment resumes or becomes visible to the user. The reply arrives in
 * ProfileReceivedListener, which copies the first JSON object into a Bundle and hands it to
 * setProfile, which fills the text views once the view exists. The edit button passes that same
 * Bundle as extras to RegistrationProfileActivity, and the back arrow pops the whole back stack.
 */
package com.galterio.cagtaxi.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.activities.RegistrationProfileActivity;
import com.galterio.cagtaxi.helpers.Prefs;
import com.galterio.cagtaxi.helpers.WSHelper.WSHelper;
import com.galterio.cagtaxi.helpers.WSHelper.WSListener;
import com.flurry.android.FlurryAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountFragment extends Fragment {

    TextView edit, lblActionBarTitle;
    ImageView img_back;

    View view;

    TextView txt_shift,txt_vehicle_no,txt_taxi_company;

    /**
     * These keys serve both as Bundle keys in profile and as intent extra names for the edit
     * screen; the id entry uses the literal key "nric" instead.
     */
    public static final String ARGS_SHIFT = "shift";
    public static final String ARGS_VEHICLE_NO = "vehicle_no";
    public static final String ARGS_COMPANY = "company";

    /**
     * Stays null until a reply holding a profile object arrives; setProfile callers can also
     * replace it directly.
     */
    Bundle profile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so addWidgets can find widgets and setProfile can tell whether the
        // layout has been inflated yet.
        view = inflater.inflate(R.layout.fragment_account, container, false);

        addWidgets();

        FlurryAgent.logEvent("View [Account] loaded");
        return view;
    }

    private void addWidgets() {

        //Account details

        txt_shift = view.findViewById(R.id.txt_shift);
        txt_vehicle_no = view.findViewById(R.id.txt_vehicle_no);
        txt_taxi_company = view.findViewById(R.id.txt_taxi_company);

        //Action Bar

        lblActionBarTitle = view.findViewById(R.id.lblActionBarTitle);
        lblActionBarTitle.setText(getResources().getString(R.string.tab_account));

        img_back = view.findViewById(R.id.img_back);
        img_back.setVisibility(View.VISIBLE);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, not just
                // the top one.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        edit = view.findViewById(R.id.btn_edit);
        edit.setVisibility(View.VISIBLE);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("test", "edit click");

                Intent intent = new Intent(getActivity(),RegistrationProfileActivity.class);

                // Before the first profile reply, the activity starts with no extras.
                if (profile != null) {

                    intent.putExtra("nric", profile.getString("nric"));
                    intent.putExtra(ARGS_VEHICLE_NO, profile.getString(ARGS_VEHICLE_NO));
                    intent.putExtra(ARGS_COMPANY, profile.getString(ARGS_COMPANY));
                    intent.putExtra(ARGS_SHIFT, profile.getString(ARGS_SHIFT));
                }

                // On returning from the activity, onResume runs again and fetches the profile
                // afresh.
                startActivityForResult(intent, 0);
            }
        });

    }


    public void setProfile(Bundle saved) {

        this.profile = saved;

        // The bundle is kept even before the view exists; widgets are filled only once it does,
        // and only while the fragment is attached (a late reply may come after it was left). A
        // null shift makes the switch throw, but ProfileReceivedListener never stores null. Any
        // value other than Day, Night or Both leaves txt_shift unchanged.
        if(view != null && profile != null && isAdded()) {

            // Shift
            switch (profile.getString(ARGS_SHIFT)) {
                case "Day":
                    txt_shift.setText(getString(R.string.day));
                    break;
                case "Night":
                    txt_shift.setText(getString(R.string.night));
                    break;
                case "Both":
                    txt_shift.setText(getString(R.string.both));
                    break;
            }

            txt_vehicle_no.setText(profile.getString(ARGS_VEHICLE_NO));
            txt_taxi_company.setText(profile.getString(ARGS_COMPANY));
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        // The reply is handled asynchronously, so setProfile may run after the fragment has been
        // left, which is why it checks isAdded.
        new WSHelper("wsGetProfile").getProfile(new ProfileReceivedListener(getActivity()),Prefs.getGUID());

    }

    private class ProfileReceivedListener extends WSListener {

        public ProfileReceivedListener(Context context) {
            super(context);
        }

        @Override
        public void onGetProfileReceived(JSONArray jsonArray) {

            // optJSONObject returns null for an empty array or a non-object first element; the
            // earlier bundle is then kept as it was.
            JSONObject profile = jsonArray.optJSONObject(0);
            if (profile != null) {
                AccountFragment.this.profile = new Bundle();

                // The "nric" entry is filled from the reply's "guid" field.
                AccountFragment.this.profile.putString("nric",profile.optString("guid"));
                AccountFragment.this.profile.putString(ARGS_VEHICLE_NO, profile.optString("vehicle_no"));
                AccountFragment.this.profile.putString(ARGS_COMPANY, profile.optString("company"));
                // optString returns "" for a missing key, so shift is never null; "" matches no
                // case in setProfile.
                AccountFragment.this.profile.putString(ARGS_SHIFT, profile.optString("shift"));

            }

            // Runs even when no object came back, so it re-applies the previous bundle, or does
            // nothing if there was none.
            setProfile(AccountFragment.this.profile);

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This can be called before onCreateView; setProfile then only stores the bundle, and a
        // later onResume fetches again anyway.
        if (isVisibleToUser) {

            // fragment visible
            new WSHelper("wsGetProfile").getProfile(new ProfileReceivedListener(getActivity()),Prefs.getGUID());

        }
    }

}
