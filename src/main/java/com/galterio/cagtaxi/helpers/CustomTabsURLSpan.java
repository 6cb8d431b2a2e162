/*
 * Makes a link span open its address in a Custom Tab, falling back to the standard URLSpan
 * behaviour when the tab cannot be launched.
 */
package com.galterio.cagtaxi.helpers;

import android.net.Uri;
import android.os.Parcel;
import android.text.style.URLSpan;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;

public class CustomTabsURLSpan extends URLSpan {

    /**
     * @param url The URL the span will point to.
     */
    public CustomTabsURLSpan(String url) {
        super(url);
    }

    /**
     * Restores a span from a Parcel, as when styled text is unparcelled.
     */
    public CustomTabsURLSpan(Parcel src) {
        super(src);
    }

    @Override
    public void onClick(View widget) {
        final String url = getURL();
        try {
            new CustomTabsIntent.Builder().build().launchUrl(widget.getContext(), Uri.parse(url));
        } catch (Exception e) {
            super.onClick(widget);
        }
    }
}
