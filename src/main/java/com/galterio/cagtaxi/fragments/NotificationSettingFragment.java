/*
 * Edits push-notification settings: a master on/off switch, a mute switch and four terminal
 * toggles, t1 to t4. The screen first shows the values cached in Prefs and then requests the
 * server's values. PostNotificationSettingListener passes every get or post reply to assignValues,
 * which caches the values in Prefs and redraws the widgets. Each switch change or terminal tap
 * goes through toggleTick, which keeps the master switch and the terminal flags consistent,
 * updates the tick images and, once saveOnChange is true, posts the full setting. Apply posts once
 * more and pops the back stack.
 */
package com.galterio.cagtaxi.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.helpers.Helpers;
import com.galterio.cagtaxi.helpers.Prefs;
import com.galterio.cagtaxi.helpers.WSHelper.WSHelper;
import com.galterio.cagtaxi.helpers.WSHelper.WSListener;
import com.flurry.android.FlurryAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingFragment extends Fragment{

	View view;

	Button btn_terminal1, btn_terminal2, btn_terminal3, btn_terminal4, btn_apply;
	ImageView img_t1tick, img_t2tick, img_t3tick, img_t4tick;

	/**
	 * Terminal flags. The tick images mirror them, and they are sent unchanged in every post.
	 */
	boolean t1, t2, t3, t4;
	Switch swNotification, swMute;

	/**
	 * mutenotification is the inverse of swMute: the mute switch shows checked when notifications
	 * are not muted.
	 */
	boolean notification, mutenotification;

	public static Fragment newInstance() {
		NotificationSettingFragment fragment = new NotificationSettingFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * False until the first server reply has been applied, so changes made before then are shown
	 * but not posted.
	 */
	boolean saveOnChange = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		view = inflater.inflate(R.layout.fragment_notification_setting, container, false);
		TextView lblActionBarTitle = (TextView)view.findViewById(R.id.lblActionBarTitle);

		ImageView img_back = (ImageView)view.findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With a null name and POP_BACK_STACK_INCLUSIVE, every entry of the back stack is
				// popped, not only this screen.
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});

		lblActionBarTitle.setText(getString(R.string.setting_push));

		// The cached values give an immediate display; the server reply replaces them through
		// assignValues.
		notification 		= Prefs.getNotification();
		mutenotification 	= Prefs.getMuteNotification();
		t1 					= Prefs.getT1Notification();
		t2 					= Prefs.getT2Notification();
		t3 					= Prefs.getT3Notification();
		t4 					= Prefs.getT4Notification();

		addWidgets();

		//Load current one
		WSHelper wsConfiguration = new WSHelper("wsNotificationSetting");
		wsConfiguration.getNotificationSetting(new PostNotificationSettingListener(getContext()), Prefs.getGUID(), true);

		FlurryAgent.logEvent("View [Profile] loaded");

	    return view;
	}

	private void addWidgets() {

		swNotification 	= (Switch)view.findViewById(R.id.swNotification);
		// The checked state is set before the listener is attached, so this initial value does not
		// run toggleTick.
		swNotification.setChecked(notification);
		swNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				toggleTick(true);
			}
		});

		swMute 		= (Switch)view.findViewById(R.id.swMuteNotification);
		swMute.setChecked(!mutenotification);
		swMute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				toggleTick(true);
			}
		});

		btn_terminal1 	= (Button)view.findViewById(R.id.btn_terminal1);
		btn_terminal2 	= (Button)view.findViewById(R.id.btn_terminal2);
		btn_terminal3 	= (Button)view.findViewById(R.id.btn_terminal3);
		btn_terminal4 	= (Button)view.findViewById(R.id.btn_terminal4);

		btn_terminal1.setOnClickListener(new TerminalButtonClickListener(1));
		btn_terminal2.setOnClickListener(new TerminalButtonClickListener(2));
		btn_terminal3.setOnClickListener(new TerminalButtonClickListener(3));
		btn_terminal4.setOnClickListener(new TerminalButtonClickListener(4));

		img_t1tick 			= (ImageView)view.findViewById(R.id.img_t1tick);
		img_t2tick 			= (ImageView)view.findViewById(R.id.img_t2tick);
		img_t3tick 			= (ImageView)view.findViewById(R.id.img_t3tick);
		img_t4tick 			= (ImageView)view.findViewById(R.id.img_t4tick);

		btn_apply 			= (Button)view.findViewById(R.id.btn_apply);
		btn_apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				//Save once
				WSHelper wsConfiguration = new WSHelper("wsNotificationSetting");
				// Sends the switches' current state with the terminal flags; mute is sent as the
				// inverse of swMute.
				wsConfiguration.postNotificationSetting(new PostNotificationSettingListener(getContext()), swNotification.isChecked(), t1, t2, t3, t4, !swMute.isChecked(), Prefs.getGUID(), true);

				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
	}

	/**
	 * toggleWithSwitch is true when a switch changed, and false after a terminal tap or a server
	 * reply.
	 */
	private void toggleTick(boolean toggleWithSwitch){

		//Toggle according to toggleWithSwitch or tab
		if(toggleWithSwitch){

			// A switch change moves the flags to match it. Turning it on with no terminal selected
			// selects all four, so t1 to t4 all false become all true. Turning it off clears them
			// all.
			if (swNotification.isChecked() && !t1 && !t2 && !t3 && ! t4){
				t1 = true; t2 = true; t3 = true; t4 = true;
			}

			if(!swNotification.isChecked() && (t1 || t2 || t3 || t4)){
				t1 = false; t2 = false; t3 = false; t4 = false;
			}

		} else {
			// After a tap or a reply, the master switch follows the flags instead: on if any
			// terminal is set, off if none. setChecked fires the switch listener, which re-enters
			// toggleTick(true); it finds the flags already consistent and leaves them unchanged.
			if ((t1 || t2 || t3 || t4) && !swNotification.isChecked()){
				swNotification.setChecked(true);
			}

			if (!t1 && !t2 && !t3 && ! t4 && swNotification.isChecked()){
				swNotification.setChecked(false);
			}
		}

		// The ticks are redrawn on every call so they match t1 to t4 after each change.
		if(t1){
			img_t1tick.setVisibility(View.VISIBLE);
		} else {
			img_t1tick.setVisibility(View.GONE);
		}

		if(t2){
			img_t2tick.setVisibility(View.VISIBLE);
		} else {
			img_t2tick.setVisibility(View.GONE);
		}

		if(t3){
			img_t3tick.setVisibility(View.VISIBLE);
		} else {
			img_t3tick.setVisibility(View.GONE);
		}

		if(t4){
			img_t4tick.setVisibility(View.VISIBLE);
		} else {
			img_t4tick.setVisibility(View.GONE);
		}

		// Posts every change, except while assignValues shows the server's values (saveOnChange
		// is false then, and before the first reply).
		if(!saveOnChange){
			return;
		}

		//Save once
		WSHelper wsConfiguration = new WSHelper("wsNotificationSetting");
		// Each change posts the full set of values; the reply then goes back through assignValues.
		wsConfiguration.postNotificationSetting(new PostNotificationSettingListener(getContext()), swNotification.isChecked(), t1, t2, t3, t4, !swMute.isChecked(), Prefs.getGUID(), false);

	}

	private class PostNotificationSettingListener extends WSListener {
		public PostNotificationSettingListener(Context context) {
			super(context);
		}

		@Override
		public void onPostNotificationSetting(JSONArray jsonArray){
			assignValues(jsonArray);
		}

		@Override
		public void onGetNotificationSetting(JSONArray jsonArray){
			assignValues(jsonArray);
		}

		@Override
		public void onWSError(String message, String wsName) {
			// Only errors whose endpoint contains "notification_settings" show a dialog. All others
			// are ignored.
			if(wsName.contains("notification_settings")){
				Helpers.showSimpleDialogAlert(getContext(), message);
			}
		}
	}

	private class TerminalButtonClickListener implements View.OnClickListener {
		/**
		 * Set to 1 to 4 by the constructor; any other value toggles nothing but still redraws the
		 * ticks.
		 */
		int terminal = -1;
		public TerminalButtonClickListener(int terminal){
			this.terminal = terminal;
		}

		@Override
		public void onClick(View view) {

			switch (terminal){
				case 1:
					t1 = !t1;
					break;

				case 2:
					t2 = !t2;
					break;

				case 3:
					t3 = !t3;
					break;

				case 4:
					t4 = !t4;
					break;
			}

			// false makes toggleTick adjust the master switch to the flags, rather than the flags
			// to the switch.
			toggleTick(false);
		}
	}

	private void assignValues(JSONArray jsonArray){
		try {
			// The settings object is the first array element. Each key is read with getBoolean, so
			// a missing or non-boolean value throws JSONException, leaving the fields assigned
			// before it changed.
			JSONObject obj = jsonArray.optJSONObject(0);

			notification 		= obj.getBoolean("notification");
			mutenotification 	= obj.getBoolean("mute");
			t1 					= obj.getBoolean("t1_notification");
			t2 					= obj.getBoolean("t2_notification");
			t3 					= obj.getBoolean("t3_notification");
			t4 					= obj.getBoolean("t4_notification");

			// Prefs is written only after all six values have parsed, so a failed parse leaves the
			// cache as it was.
			Prefs.setNotification(notification);
			Prefs.setMuteNotification(mutenotification);
			Prefs.setT1Notification(t1);
			Prefs.setT2Notification(t2);
			Prefs.setT3Notification(t3);
			Prefs.setT4Notification(t4);

			// The server's own values are not posted back.
			saveOnChange = false;
			swNotification.setChecked(notification);
			swMute.setChecked(!mutenotification);
			toggleTick(false);
			saveOnChange = true;

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
