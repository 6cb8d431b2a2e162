/*
 * Collects an NRIC and a mobile number to register a user. The existing-user button validates both
 * fields locally and then asks the server for a matching profile. The new-user button goes
 * straight to the profile screen with whatever NRIC was typed. A found profile is passed to the
 * profile screen as intent extras, and any successful result from that screen opens the main
 * activity and closes this one. The checked NRIC and mobile number survive recreation through the
 * saved instance state.
 */
package com.galterio.cagtaxi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.helpers.Helpers;
import com.galterio.cagtaxi.helpers.WSHelper.WSHelper;
import com.galterio.cagtaxi.helpers.WSHelper.WSListener;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrationActivity extends CAGTaxiActivity {
    private String nric;
    private String mobile_no;
    private Button btnNewUser;
    private Button btnExistingUser;
    private EditText txtNRIC;
    private EditText txtMobileNo;
    private WSHelper wsGetProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        addWidgets();

        //restore saved state, otherwise take nric from the intent data
        if(savedInstanceState != null) {
            nric = savedInstanceState.getString("nric");
            mobile_no = savedInstanceState.getString("mobile_no");
        }
        else {
            // With no saved state the NRIC comes from the launching intent, and a non-empty value
            // shows the unregistered-NRIC alert. Restored state skips this branch, so recreation
            // does not repeat the alert.
            nric = getIntent().getStringExtra("nric");

            //if nric exist in the data
            if(nric != null && nric.length() > 0)
                Helpers.showSimpleDialogAlert(this, R.string.alert_unregistered_nric);
        }
        txtNRIC.setText(nric);
        txtMobileNo.setText(mobile_no);

        if (wsGetProfile != null)
            wsGetProfile.resumeActivity(new ProfileReceivedListener(this));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("nric", nric);
        outState.putString("mobile_no", mobile_no);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code is accepted, so a successful result from either launch of the profile
        // screen leads to the main activity.
        if(resultCode == RESULT_OK) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    private void addWidgets() {
        btnNewUser = (Button)findViewById(R.id.btnNewUser);
        btnExistingUser = (Button)findViewById(R.id.btnExistingUser);
        txtNRIC = (EditText)findViewById(R.id.txtNRIC);
        txtMobileNo = (EditText)findViewById(R.id.txtMobileNo);
        btnNewUser.setOnClickListener(new NewUserClickedListener());
        btnExistingUser.setOnClickListener(new ExistingUserClickedListener());
    }

    @Override
    protected void onResume() {
        super.onResume();
        WSHelper helper = new WSHelper("GETFLIGHTHELPER");
        helper.getMandatoryVersion(new ProfileReceivedListener(this));
    }

    private class ExistingUserClickedListener implements Button.OnClickListener {
        @Override
        public void onClick(View view) {
            // Uppercasing before the check lets lower-case input pass. For example, "s1234567d"
            // becomes "S1234567D", which matches S or T, then seven digits, then a letter.
            nric = txtNRIC.getText().toString().toUpperCase(Locale.US);
            // The mobile check below needs exactly eight digits starting with 6, 8 or 9. For
            // example, "91234567" passes, while "+6591234567" and "51234567" fail.
            mobile_no = txtMobileNo.getText().toString();

            //if nric is invalid
            if(!nric.matches("^[ST]\\d{7}[A-Z]$")) {
                Helpers.showSimpleDialogAlert(RegistrationActivity.this, R.string.alert_invalid_nric);
                txtNRIC.requestFocus();
                return;
            }

            //if mobile no is invalid
            if(!mobile_no.matches("^[689]\\d{7}$")) {
                Helpers.showSimpleDialogAlert(RegistrationActivity.this, R.string.alert_invalid_mobile);
                txtMobileNo.requestFocus();
                return;
            }

            //check for validity in webservice
            wsGetProfile = WSHelper.getInstance(new ProfileReceivedListener(RegistrationActivity.this), "wsGetProfile_" + nric);
            wsGetProfile.getProfile(new ProfileReceivedListener(RegistrationActivity.this), nric, mobile_no);
        }
    }

    private class NewUserClickedListener implements Button.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(RegistrationActivity.this, RegistrationProfileActivity.class);
            // Passes the raw typed text, neither uppercased nor validated, unlike the
            // existing-user path.
            intent.putExtra("nric", txtNRIC.getText().toString());
            startActivityForResult(intent, 0);
        }
    }

    private class ProfileReceivedListener extends WSListener {
        public ProfileReceivedListener(Context context) {
            super(context);
        }

        @Override
        public void onGetProfileReceived(JSONArray response) {
            wsGetProfile = null;
            // An empty array shows the unmatched-mobile alert, and the user stays on this screen.
            if(response.length() == 0) {
                Helpers.showSimpleDialogAlert(getContext(), R.string.alert_existing_nric_unmatched_mobile);
            }
            else {
                Intent intent = new Intent(RegistrationActivity.this, RegistrationProfileActivity.class);
                // The typed NRIC is a default, replaced by the server's "nric" value when the
                // first element is an object. optString gives an empty string for any absent
                // field.
                intent.putExtra("nric", nric);

                JSONObject json = response.optJSONObject(0);
                if(json != null) {
                    intent.putExtra("nric", json.optString("nric"));
                    intent.putExtra("vehicle_no", json.optString("vehicle_no"));
                    intent.putExtra("company", json.optString("company"));
                    intent.putExtra("shift", json.optString("shift"));
                }

                startActivityForResult(intent, 0);
            }
        }

        @Override
        public void onWSError(String strMessage, String endPoint) {
            // Errors from other endpoints, such as the version check started in onResume, are
            // ignored here.
            if (endPoint.contains("get_profile_new")) {
                Helpers.showSimpleDialogAlert(getContext(), strMessage);
            }
        }
    }
}
