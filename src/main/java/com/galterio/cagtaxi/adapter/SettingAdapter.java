/*
 * Supplies the rows of a settings list: a fixed sequence of labels read from string resources,
 * where empty strings mark separator rows. getView inflates a separator cell for an empty label,
 * and otherwise a settings cell that shows an arrow or, for the notification label, a switch
 * seeded from Prefs. Toggling that switch stores a new web-service helper in an adapter field. The
 * web-service listener, on error, shows the message and puts the switch back to the stored value;
 * on success it clears the helper and saves the switch state to Prefs.
 */
package com.galterio.cagtaxi.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.helpers.Helpers;
import com.galterio.cagtaxi.helpers.Prefs;
import com.galterio.cagtaxi.helpers.WSHelper.WSHelper;
import com.galterio.cagtaxi.helpers.WSHelper.WSListener;

import java.util.ArrayList;

import org.json.JSONArray;

public class SettingAdapter extends BaseAdapter {

    private FragmentActivity activity;
    SharedPreferences prefs;
    private ArrayList<String> menuItems;
    private LayoutInflater inflater = null;
    boolean screenLarge = false;
    private WSHelper wsSetNotificationStatus = null;

    /**
     * Builds eight entries in display order. The empty strings at positions 4 and 7 become
     * separator rows in getView.
     */
    public SettingAdapter(FragmentActivity activity) {
        this.activity = activity;
        menuItems = new ArrayList<>();
        menuItems.add(activity.getString(R.string.tab_account));
        menuItems.add(activity.getString(R.string.setting_tutorials));
        menuItems.add(activity.getString(R.string.setting_language));
        menuItems.add(activity.getString(R.string.setting_push));
        menuItems.add("");
        menuItems.add(activity.getString(R.string.setting_term));
        menuItems.add(activity.getString(R.string.setting_about));
        menuItems.add("");
        prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return menuItems == null ? 0 : menuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return menuItems == null ? null : menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so row ids cannot tell positions apart.
        return 0;
    }

    /**
     * Every row is inflated and bound afresh: rows differ in layout (separator or entry), and a
     * recycled convertView would keep the label, switch and listener of another row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.e("GetView", "ArrivalAdapter");
        View v;
        String object = (String) getItem(position);

        // getItem never returns null here because the list holds no nulls. A separator row gets no
        // holder or tag.
        if (object.equals(""))
            v = inflater.inflate(R.layout.cell_seperator, null);
        else {
            v = inflater.inflate(R.layout.cell_settings, null);
            final ViewHolderItem viewHolder = new ViewHolderItem();
            viewHolder.txt_settings = (TextView) v.findViewById(R.id.txt_settings);
            viewHolder.swNotification = (Switch) v.findViewById(R.id.swNotification);
            viewHolder.arrowRight = (ImageView) v.findViewById(R.id.arrowRight);

            viewHolder.txt_settings.setText(object);

            // The switch row is chosen by comparing the displayed text with a resource string, so
            // the match follows the active locale's strings.
            if (object.equals(activity.getString(R.string.setting_notification))) {
                viewHolder.swNotification.setVisibility(View.VISIBLE);
                viewHolder.arrowRight.setVisibility(View.GONE);
                // The switch is seeded before the listener is attached, so this setChecked does
                // not count as a user toggle and sends nothing.
                viewHolder.swNotification.setChecked(Prefs.getNotification());
                viewHolder.swNotification.setOnCheckedChangeListener(new NotificationChangedListener(viewHolder));
            } else {
                viewHolder.swNotification.setVisibility(View.GONE);
                viewHolder.arrowRight.setVisibility(View.VISIBLE);
            }

            v.setTag(viewHolder);
        }

        return v;
    }

    /**
     * Keeps one settings row's child views so the listeners can reach that row's switch after
     * getView returns.
     */
    private static class ViewHolderItem {
        public TextView txt_settings;
        public Switch swNotification;
        public ImageView arrowRight;
    }

    private class NotificationChangedListener implements CompoundButton.OnCheckedChangeListener {
        ViewHolderItem viewHolder;

        public NotificationChangedListener(ViewHolderItem viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Each toggle replaces the adapter-wide helper, so only the most recent one is held.
            wsSetNotificationStatus = new WSHelper("wsSetNotificationStatus");
        }
    }

    /**
     * Receives web-service results for one row's switch, held through its holder.
     */
    private class NotificationStatusChangeListenr extends WSListener {
        ViewHolderItem viewHolder;

        public NotificationStatusChangeListenr(Context context, ViewHolderItem viewHolder) {
            super(context);
            this.viewHolder = viewHolder;
        }

        @Override
        public void onWSError(String strMessage, String wsName) {
            // Only errors from a service whose name contains "set_notification_status" are
            // handled; any other error is ignored.
            if (wsName.contains("set_notification_status")) {
                Helpers.showSimpleDialogAlert(getContext(), strMessage);
                // The listener is detached before the revert so that setChecked does not fire a
                // new toggle, and a fresh listener is attached afterwards.
                viewHolder.swNotification.setOnCheckedChangeListener(null);
                viewHolder.swNotification.setChecked(Prefs.getNotification());
                viewHolder.swNotification.setOnCheckedChangeListener(new NotificationChangedListener(viewHolder));
            }
        }

        @Override
        public void onSetNotificationStatusReceived(JSONArray jData) {
            wsSetNotificationStatus = null;
            // Prefs takes the switch's current state, so the stored value follows what the server
            // accepted.
            Prefs.setNotification(viewHolder.swNotification.isChecked());

        }
    }
}
