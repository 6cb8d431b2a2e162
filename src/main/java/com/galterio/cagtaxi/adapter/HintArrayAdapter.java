/*
 * Array adapter whose last item is a hint, hidden from the count and shown as hint text in an
 * otherwise empty row.
 */
package com.galterio.cagtaxi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galterio.cagtaxi.R;

import java.util.List;

public class HintArrayAdapter extends ArrayAdapter {
    public HintArrayAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
    }

    // The last item is the hint and is not counted
    @Override
    public int getCount() {
        return super.getCount() - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // Only the hidden hint index reaches this branch: with {"A", "B", "Pick one"}, getCount is
        // 2 and position 2 shows "Pick one" as a hint.
        if (position == getCount()) {
            ((TextView) v.findViewById(R.id.text1)).setText("");
            ((TextView) v.findViewById(R.id.text1)).setHint(
                    (String) getItem(getCount()));
        }

        return v;
    }
}
