/*
 * Shows the driver's vehicle number, taxi company and shift, both for first registration and for
 * editing an existing profile. The hosting activity fills the form through setProfile, which also
 * picks a ProfileMode from the stored GUID and the data given. That mode selects the
 * WSHelper.RegistrationMode used when the form is saved. SaveClickedListener validates the fields
 * and sends the registration, and RegisterReceivedListener reports the returned GUID to the
 * activity through OnProfileSavedListener. Cancel and save are wired only when the activity
 * implements that interface, and a registration still in flight gets a new listener when the view
 * is recreated.
 */
package com.galterio.cagtaxi.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.adapter.HintArrayAdapter;
import com.galterio.cagtaxi.helpers.Helpers;
import com.galterio.cagtaxi.helpers.Prefs;
import com.galterio.cagtaxi.helpers.WSHelper.WSHelper;
import com.galterio.cagtaxi.helpers.WSHelper.WSListener;
import com.flurry.android.FlurryAgent;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment{
	/**
	 * Bundle keys read by setProfile and when restoring the form; ARGS_GUID is not read in this
	 * class.
	 */
	public static final String ARGS_COMPANY = "company";
	public static final String ARGS_VEHICLE_NO = "vehicle_no";
	public static final String ARGS_GUID = "nric";
	public static final String ARGS_SHIFT = "shift";

	private EditText txtVehicleNo;
	private Spinner spTaxiCompany, spShift;

	private Button edit;
	private TextView lbl_subtitle;
	private TextView lblActionBarTitle;
	private TextView cancel;

	private View view;

	/**
	 * Set when a registration is sent and cleared in onRegisterReceived; while it is set,
	 * onCreateView gives the request a new listener.
	 */
	private WSHelper wsRegister;

	/**
	 * Null until setProfile runs. SaveClickedListener maps a null mode the same way as VIEWING, to
	 * SAVE_PROFILE.
	 */
	private ProfileMode mode;

	public static ProfileFragment newInstance(String param1, String param2) {
		ProfileFragment fragment = new ProfileFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_profile, container, false);

		addWidgets();

		if(wsRegister != null){
			// Gives the outstanding request a listener built on the current activity, so its reply
			// reaches this recreated view.
			wsRegister.resumeActivity(new RegisterReceivedListener(getActivity()));
		}

		// Only a state that holds the form's values restores them here; otherwise the views restore
		// their own state.
		if(savedInstanceState != null && savedInstanceState.containsKey(ARGS_SHIFT)){
			Resources res = view.getResources();

			txtVehicleNo.setText(savedInstanceState.getString(ARGS_VEHICLE_NO));

			// binarySearch relies on the taxi_company array being sorted; a name that is not found
			// gives a negative index, and the selection is left alone.
			int idx = Arrays.binarySearch(res.getStringArray(R.array.taxi_company), savedInstanceState.getString(ARGS_COMPANY));
			if(idx >= 0)
				spTaxiCompany.setSelection(idx);

			// Both maps to 0, Day to 1 and Night to 2, the reverse of the mapping in
			// SaveClickedListener.
			switch (savedInstanceState.getString(ARGS_SHIFT)){
				case "Day":
					idx = 1; break;
				case "Night":
					idx = 2; break;
				case "Both":
				default:
					idx = 0; break;
			}

			if(idx >= 0)
				spShift.setSelection(idx);
		}

		FlurryAgent.logEvent("View [Profile] loaded");

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Does nothing until onCreateView has inflated the view. With data, it always copies the
	 * vehicle number, but copies the company and shift only when a company is given.
	 */
	public void setProfile(Bundle data) {
		if(view == null)
			return;

		// A stored GUID means a registered driver editing the profile; data from the look-up (with a
		// company) means an existing driver registering this device; anything else is a new driver.
		mode = Prefs.getGUID() != null ? ProfileMode.VIEWING : data != null && data.getString(ARGS_COMPANY) != null ? ProfileMode.REGISTERING_EXISTING_USER : ProfileMode.REGISTERING_NEW_USER;

		if(data != null){
			Resources res = view.getResources();

			txtVehicleNo.setText(data.getString(ARGS_VEHICLE_NO));

			if(data.getString(ARGS_COMPANY) != null){
				int idx = Arrays.binarySearch(res.getStringArray(R.array.taxi_company), data.getString(ARGS_COMPANY));
				if(idx >= 0)
					spTaxiCompany.setSelection(idx);

				// Same mapping as in onCreateView: Day selects 1, Night selects 2, and anything
				// else selects 0.
				switch (data.getString(ARGS_SHIFT)){
					case "Day":
						idx = 1; break;
					case "Night":
						idx = 2; break;
					case "Both":
					default:
						idx = 0; break;
				}

				if(idx >= 0)
					spShift.setSelection(idx);
			}
		}
	}

	private void addWidgets() {

		txtVehicleNo 	= (EditText)view.findViewById(R.id.txtVehicleNo);
		spTaxiCompany 	= (Spinner)view.findViewById(R.id.spTaxiCompany);
		spShift 		= (Spinner)view.findViewById(R.id.spShift);
		edit 			= (Button) view.findViewById(R.id.btnSave);

		lbl_subtitle 		= (TextView) view.findViewById(R.id.lbl_subtitle);

		//Shift
		String[] shift = getResources().getStringArray(R.array.shift);
		HintArrayAdapter adapterShift = new HintArrayAdapter(getActivity(),
				R.layout.spinner_item, Arrays.asList(shift));
		adapterShift.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spShift.setAdapter(adapterShift);
		// Starts on position getCount(), like the company spinner below; SaveClickedListener
		// rejects any shift position above 2.
		spShift.setSelection(adapterShift.getCount());

		//Company
		String[] company = getResources().getStringArray(R.array.taxi_company);
		HintArrayAdapter adapterCompany = new HintArrayAdapter(getActivity(),
				R.layout.spinner_item, Arrays.asList(company));
		adapterCompany.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spTaxiCompany.setAdapter(adapterCompany);
		spTaxiCompany.setSelection(adapterCompany.getCount());

		lblActionBarTitle = (TextView)view.findViewById(R.id.lblActionBarTitle);
		lblActionBarTitle.setText(getResources().getString(R.string.registration));

		cancel = (TextView) view.findViewById(R.id.cancel);

		// The handlers are attached only when the activity implements OnProfileSavedListener, so
		// the cast inside the cancel handler matches the checked type.
		if (getActivity() instanceof ProfileFragment.OnProfileSavedListener) {
			cancel.setVisibility(View.VISIBLE);
			edit.setVisibility(View.VISIBLE);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ProfileFragment.OnProfileSavedListener activity = (ProfileFragment.OnProfileSavedListener) getActivity();
					activity.onProfileCancelled();
				}
			});

			edit.setOnClickListener(new SaveClickedListener());
		}

		// A stored GUID marks a registered driver, so the title and labels switch to the account
		// wording.
		if(Prefs.getGUID() != null){
			lblActionBarTitle.setText(getResources().getString(R.string.tab_account));
			edit.setText(getResources().getString(R.string.done));
			lbl_subtitle.setText(getResources().getString(R.string.yourdetails));
		}
	}

	public enum ProfileMode{
		VIEWING, REGISTERING_NEW_USER, REGISTERING_EXISTING_USER
	}

	public interface OnProfileSavedListener {
		void onProfileSaved(String nric);
		void onProfileCancelled();
	}

	private class SaveClickedListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {

			// Check vehicle no (Invalid format)
			if(txtVehicleNo.getText().toString().matches("") || txtVehicleNo.getText().toString().length() < 3) {
				Helpers.showSimpleDialogAlert(getActivity(), R.string.alert_invalid_vehicle_blank);
				txtVehicleNo.requestFocus();
				return;
			} else if (!txtVehicleNo.getText().toString().replaceAll("\\s+","").matches("^(?i)SH.*$") && !txtVehicleNo.getText().toString().replaceAll("\\s+","").matches("^(?i)RD.*$")){
				Helpers.showSimpleDialogAlert(getActivity(), R.string.alert_invalid_vehicle);
				txtVehicleNo.requestFocus();
				return;
			}

			// Check taxi company
			if (spTaxiCompany.getSelectedItemPosition() > 5){
				Helpers.showSimpleDialogAlert(getActivity(), R.string.alert_invalid_taxi_company);
				spTaxiCompany.requestFocus();
				return;
			}

			// Check shift
			if (spShift.getSelectedItemPosition() > 2){
				Helpers.showSimpleDialogAlert(getActivity(), R.string.alert_invalid_shift);
				spShift.requestFocus();
				return;
			}

			String shft = "";
			// Position 0 sends "Both", 1 sends "Day" and 2 sends "Night"; onCreateView and
			// setProfile map these strings back to positions.
			switch (spShift.getSelectedItemPosition()){
				case 0:
					shft = "Both";
					break;
				case 1:
					shft = "Day";
					break;
				case 2:
					shft = "Night";
					break;
				default:
					shft = "";
					break;
			}

			// NEW_USER and EXISTING_USER follow the matching ProfileMode; VIEWING and a null mode
			// send SAVE_PROFILE.
			WSHelper.RegistrationMode regMode = mode == ProfileMode.REGISTERING_NEW_USER ? WSHelper.RegistrationMode.NEW_USER : mode == ProfileMode.REGISTERING_EXISTING_USER ? WSHelper.RegistrationMode.EXISTING_USER : WSHelper.RegistrationMode.SAVE_PROFILE;

			wsRegister = new WSHelper("wsRegister");
			// The vehicle number is sent trimmed, without whitespace and in upper case, so " sh
			// 1234 a" becomes "SH1234A".
			wsRegister.register(new RegisterReceivedListener(getActivity()),
					Prefs.getGUID(), txtVehicleNo.getText().toString().trim().replaceAll("\\s+","").toUpperCase(), spTaxiCompany.getSelectedItem().toString(), shft, Prefs.getFCMToken(), regMode);
		}
	}

	private class RegisterReceivedListener extends WSListener {
		public RegisterReceivedListener(Context context) {
			super(context);
		}

		@Override
		public void onRegisterReceived(JSONArray jsonArray){
			// Clearing wsRegister stops a later onCreateView from attaching a listener to this
			// completed request.
			wsRegister = null;

			FragmentActivity activity = getActivity();
			JSONObject person = jsonArray.optJSONObject(0);

			// key stays null when the reply has no "guid", and that null is then passed to
			// onProfileSaved.
			String key = null;
			try {
				key = person.getString("guid");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (activity instanceof ProfileFragment.OnProfileSavedListener) {
				ProfileFragment.OnProfileSavedListener listener = (ProfileFragment.OnProfileSavedListener) activity;
				listener.onProfileSaved(key);
			}
		}

		@Override
		public void onWSError(String message, String wsName) {
			// Only errors whose endpoint contains "register_new" show a dialog.
			if(wsName.contains("register_new")){
				Helpers.showSimpleDialogAlert(getContext(), message);
			}
		}
	}
}
