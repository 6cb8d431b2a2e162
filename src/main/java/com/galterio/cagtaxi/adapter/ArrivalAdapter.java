/*
 * Renders arrival rows for a list from maps keyed by field name, one map per row. The constructor
 * sets up the shared ImageLoader singleton with memory and disk caching and turns fixed dp sizes
 * for the airline logo into pixels. getView reuses a recycled row and its cached view holder.
 * addItemToList then writes the time, city and flight number, loads the airline logo when the show
 * flag is set, and picks a status marker and time colour. Because rows are recycled, each of these
 * steps sets its views outright rather than relying on their inflated defaults.
 */
package com.galterio.cagtaxi.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galterio.cagtaxi.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

public class ArrivalAdapter extends BaseAdapter {
    private FragmentActivity activity;
    private LayoutInflater inflater = null;
    /**
     * One map per row; display_time, city, flightno and status must be non-null, since
     * addItemToList calls toString on each of them.
     */
    private ArrayList<HashMap<String, Object>> menuItems;
    /**
     * Pixel sizes from 82, 20 and 2 dp, set once in the constructor; width and height size the
     * airline logo.
     */
    private int width, height, padding;
    private String from;
    /**
     * Set from the constructor's send argument; when true, each row and each extra flight line
     * gets an airline logo.
     */
    private boolean show;
    SharedPreferences prefs;
    private ImageLoader imLoader;
    /**
     * When true, logos are 1.3 times larger with margins and extra flight lines lay out side by
     * side; it starts false.
     */
    boolean screenLarge = false;
    TextView lblFlight;

    public ArrivalAdapter(FragmentActivity fragmentActivity, ArrayList<HashMap<String, Object>> items, boolean send) {

        activity = fragmentActivity;
        menuItems = items;

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        show = send;

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(fragmentActivity)
                .diskCacheSize(50 * 1024 * 1024)
                .defaultDisplayImageOptions(defaultOptions)
                .build();


        // Configures the process-wide ImageLoader with a 50 MiB disk cache; NotificationAdapter
        // initialises the same singleton in the same way.
        ImageLoader.getInstance().init(config);
        imLoader = ImageLoader.getInstance();


        // applyDimension scales dp by display density and the cast truncates: at density 2.0 this
        // gives 164 px, then 40 px and 4 px below; at density 1.5 it gives 123, 30 and 3.
        width = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                82,
                this.activity.getResources().getDisplayMetrics()
        );

        height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20,
                this.activity.getResources().getDisplayMetrics()
        );

        padding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                2,
                this.activity.getResources().getDisplayMetrics()
        );
    }

    @Override
    public int getCount() {
        // A null list shows no rows rather than throwing.
        return menuItems == null ? 0 : menuItems.size();
    }

    /**
     * Hands back the boxed position, not the row map.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Log.e("GetView", "ArrivalAdapter");

        final ViewHolderItem viewHolder;


        // A fresh row is inflated only when there is nothing to recycle; the holder is stored as
        // the view's tag so the findViewById lookups run once per inflated row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_arrivalact, null);

            viewHolder = new ViewHolderItem();
            viewHolder.lblTime = (TextView) convertView.findViewById(R.id.lblTime);
            viewHolder.lblFrom = (TextView) convertView.findViewById(R.id.lblFrom);
            viewHolder.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
            viewHolder.imgLogo = (ImageView) convertView.findViewById(R.id.imgLogo);
            viewHolder.lblFlightNumber = (TextView) convertView.findViewById(R.id.lbl_flightnumber);
            convertView.setTag(viewHolder);

        } else {

            // A recycled view still shows some earlier row, so addItemToList must reset every view
            // the holder covers.
            viewHolder = (ViewHolderItem) convertView.getTag();
        }


        HashMap<String, Object> item = menuItems.get(position);
        addItemToList(viewHolder, item, convertView);

        return convertView;
    }


    /**
     * Fills one row's holder from its map: the logo first, then the text fields, then the status
     * marker, whose branches each set both visibility and time colour so a recycled row never
     * keeps a previous row's marker.
     */
    private void addItemToList(final ViewHolderItem viewHolder, HashMap<String, Object> item, View convertView) {


        checkShowingFlightCompanyIconOrNot(show, viewHolder.imgLogo, item, convertView);

        if (item.get("slaves") != null) {
            String slaves[] = (String[]) item.get("slaves");
        }

        // display_time, city and flightno are shown as given; a missing key yields null here and
        // toString throws.
        String schtime = item.get("display_time").toString();
        Log.e("schtime2", schtime);


        viewHolder.lblTime.setText(schtime);
        viewHolder.lblFrom.setText(item.get("city").toString());
        viewHolder.lblFlightNumber.setText(item.get("flightno").toString());


        if (item.get("display_checkinrowctr") != null) {
            if (!item.get("display_checkinrowctr").toString().equals("")) {
                String checkinrow = item.get("display_checkinrowctr").toString();

                try {
                    Integer.parseInt(checkinrow);
                } catch (Exception ex) {

                }
            }
        }


        // The text "null" in any letter case counts as empty, so a status of "NULL" gets the same
        // black marker as an empty one.
        String status = item.get("status").toString();
        if (status.equalsIgnoreCase("null")) {
            status = "";
        }

        // Empty and confirmed use the black marker and black time, landed uses green. Other
        // statuses hide the marker and use a black time, as a freshly inflated row shows them.
        if (status.equals("")) {
            viewHolder.imgStatus.setVisibility(View.VISIBLE);
            viewHolder.imgStatus.setImageResource(R.drawable.ic_status_confirmed_black);
            viewHolder.lblTime.setTextColor(this.activity.getResources().getColor(R.color.black));
        } else if (status.equalsIgnoreCase("confirmed")) {
            viewHolder.imgStatus.setVisibility(View.VISIBLE);
            viewHolder.imgStatus.setImageResource(R.drawable.ic_status_confirmed_black);
            viewHolder.lblTime.setTextColor(this.activity.getResources().getColor(R.color.black));
            // Landed flights are shown with a green marker
        } else if (status.equalsIgnoreCase("landed")) {
            viewHolder.imgStatus.setVisibility(View.VISIBLE);
            viewHolder.imgStatus.setImageResource(R.drawable.green);
            viewHolder.lblTime.setTextColor(this.activity.getResources().getColor(R.color.landed_green));
        } else {
            // GONE rather than INVISIBLE, so the hidden marker takes no space in the row.
            viewHolder.imgStatus.setVisibility(View.GONE);
            viewHolder.lblTime.setTextColor(this.activity.getResources().getColor(R.color.black));
        }
    }

    /**
     * Appends one line per entry of slaves to ll, each a label with the entry text and, when show
     * is set, a logo loaded the same way as the row logo from the entry's first two characters.
     * Every entry must be at least two characters long or substring throws. For slaves {"AB123",
     * "CD45"}, ll gains two lines whose logo names end in AB.gif and CD.gif.
     */
    private void AddSlaveFlightViews(String[] slaves, LinearLayout ll) {
        for (int i = 0; i < slaves.length; i++) {

            LinearLayout ll_item = new LinearLayout(this.activity);
            LayoutParams ll_params = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ll_item.setLayoutParams(ll_params);

            TextView lbl = new TextView(this.activity);

            // On large screens the label and logo sit side by side with the label weighted 0.2;
            // otherwise they stack, with the logo under the label.
            if (screenLarge) {
                ll_item.setOrientation(LinearLayout.HORIZONTAL);
                LayoutParams lbl_params = new LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        0.2f);
                lbl.setLayoutParams(lbl_params);
            } else {
                ll_item.setOrientation(LinearLayout.VERTICAL);
            }

            lbl.setText(slaves[i]);
            if (screenLarge) {
                lbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            } else {
                lbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }

            ll_item.addView(lbl);

            if (show) {
                ImageView imgLogo = new ImageView(activity);
                LayoutParams params;
                if (screenLarge) {
                    // Scaled and truncated: a 164 by 40 px logo becomes 213 by 52 px.
                    params = new LayoutParams((int) (width * 1.3), (int) (height * 1.3));
                } else {
                    params = new LayoutParams(width, height);
                }

                if (screenLarge) {
                    // These margins are raw pixels, unlike the dp-based sizes.
                    params.setMargins(10, 0, 0, 10);
                }

                imgLogo.setLayoutParams(params);
                imgLogo.setAdjustViewBounds(true);
                imgLogo.setBackgroundResource(R.drawable.bg_img_border);
                imgLogo.setScaleType(ImageView.ScaleType.FIT_XY);

                imLoader.displayImage(this.activity.getResources().getString(R.string.airlogo) + slaves[i].substring(0, 2) + ".gif", imgLogo);
                Log.e("slave", slaves[i]);
                ll_item.addView(imgLogo);
            }

            LayoutParams llParams = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            llParams.setMargins(0, 10, 20, 0);

            // The container's params are set again on every pass, always to full width with a 10
            // px top margin and a 20 px right margin.
            ll.setLayoutParams(llParams);

            ll.addView(ll_item);

        }
    }

    /**
     * Shows or hides the row logo. When shown, the view is set VISIBLE again because a recycled
     * row may have been GONE, and its size follows screenLarge. The image URL is the airlogo
     * string resource plus the first two characters of flightno plus ".gif", so a flightno of
     * "XY123" loads the name ending XY.gif. flightno needs at least two characters or substring
     * throws. ImageLoader fetches the image asynchronously.
     */
    private void checkShowingFlightCompanyIconOrNot(boolean show, ImageView imgLogo, HashMap<String, Object> item, View convertView) {

        if (show) {

            imgLogo.setVisibility(View.VISIBLE);
            // Re-reads the same singleton the constructor stored.
            imLoader = ImageLoader.getInstance();

            LayoutParams params;
            if (screenLarge) {
                params = new LayoutParams((int) (width * 1.3), (int) (height * 1.3));
            } else {
                params = new LayoutParams(width, height);
            }

            if (screenLarge) {
                params.setMargins(10, 0, 0, 10);
            }

            imgLogo.setLayoutParams(params);
            imgLogo.setAdjustViewBounds(true);
            imLoader.displayImage(this.activity.getResources().getString(R.string.airlogo) + item.get("flightno").toString().substring(0, 2) + ".gif", imgLogo);

        } else {

            imgLogo.setVisibility(View.GONE);
        }
    }


    /**
     * Converts dp to whole pixels the same way as getDP: 3 dp at density 1.5 is 4.5, truncated to
     * 4.
     */
    public int DpToPx(final int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }


    /**
     * Row ids are plain positions, so they change whenever rows are inserted or removed before
     * them.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    private int getDP(float dp) {
        Resources r = this.activity.getResources();
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp, r.getDisplayMetrics()
        );
        return px;
    }

    /**
     * Caches the five views of one inflated cell_arrivalact row; it is stored in and read back
     * from the row's tag.
     */
    private static class ViewHolderItem {


        public TextView lblTime;
        public TextView lblFrom;
        public ImageView imgStatus;

        public ImageView imgLogo;
        public TextView lblFlightNumber;

    }
}
