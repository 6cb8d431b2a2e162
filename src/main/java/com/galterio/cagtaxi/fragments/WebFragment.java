/*
 * Shows a web page with a title bar inside a fragment. newInstance packs the address and title
 * into the arguments bundle. onCreateView reads them back, loads the page in a WebView with
 * JavaScript on, sets the title and logs a view event. Without arguments nothing loads and the
 * title stays empty.
 */
package com.galterio.cagtaxi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.helpers.LocalizationHelper;
import com.flurry.android.FlurryAgent;

public class WebFragment extends Fragment {

    View view;
    public static final String URL = "WebActivityURL", TITLE = "WebActivityTitle";

    /**
     * Passing values through setArguments rather than fields keeps them when the system recreates
     * the fragment.
     */
    public static Fragment newInstance(String url, String title){
        WebFragment fragment = new WebFragment();
        Bundle extras = new Bundle();
        extras.putString(URL, url);
        extras.putString(TITLE, title);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView wbBrowser;
        super.onCreate(savedInstanceState);

        view = inflater.inflate(R.layout.fragment_web, container, false);
        new LocalizationHelper(getActivity());

        TextView mActionBarTitleText = view.findViewById(R.id.lblActionBarTitle);
        ImageView back = view.findViewById(R.id.img_back);
        String url = "", title = "";

        wbBrowser = view.findViewById(R.id.webView);
        wbBrowser.setWebChromeClient(new WebChromeClient());
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        wbBrowser.setWebViewClient(new WebViewClient());
        wbBrowser.getSettings().setJavaScriptEnabled(true);
        wbBrowser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        if( getArguments() != null ) {
            Bundle extras = getArguments();
            url = extras.getString(URL);
            title = extras.getString(TITLE);
            wbBrowser.loadUrl(url);
        }

        // The back arrow is shown and wired for every address except one fixed address, where it
        // keeps its layout default state.
        if(!url.equals("http://app.example/taxi/airline_info")){
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pops every entry on the owning manager's back stack, so when opened from
                    // settings this returns straight to the settings list rather than going back
                    // one step.
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            });
        }
        mActionBarTitleText.setText(title);

        // The title becomes part of the event name; for example, a title of Help logs View [Web -
        // Help] loaded.
        FlurryAgent.logEvent("View [Web - " + title + "] loaded");
        return view;
    }
}
