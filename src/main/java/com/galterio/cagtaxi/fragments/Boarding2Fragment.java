/*
 * Shows the second onboarding image, choosing the English, Chinese or Malay drawable from the
 * language code saved under "LOCAL".
 */
package com.galterio.cagtaxi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.helpers.Prefs;

public class Boarding2Fragment extends Fragment {

    View view;

    ImageView imgView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_boarding2, container, false);

        imgView = view.findViewById(R.id.img_onboarding2);

        // An unset preference counts as "en"; any other code leaves the layout's own image in
        // place.
        switch (Prefs.getPrefs().getString("LOCAL", "en")) {

            case "en":
                imgView.setImageResource(R.drawable.onboarding2);
                break;

            case "zh":
                imgView.setImageResource(R.drawable.onboarding2_zh);
                break;

            case "ms":
                imgView.setImageResource(R.drawable.onboarding2_my);
                break;

        }

        return view;

    }
}
