/*
 * Acts as a TextView transformation method that turns web URLs in the view's own text into links
 * that use CustomTabsURLSpan. On each call it runs Linkify on the TextView, then replaces every
 * URLSpan in the current Spannable text in place. It returns that edited text instead of the
 * sequence it was given. For any other kind of view, or for text that is not Spannable, the input
 * passes through unchanged.
 */
package com.galterio.cagtaxi.helpers;

import android.graphics.Rect;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.TransformationMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

/**
 * Linkifies web URLs in a TextView and replaces their spans with {@link CustomTabsURLSpan}.
 */
public class LinkTransformationMethod implements TransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence charSequence, View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Linkify works on the TextView itself, so the links are added to the view's text, not
            // to charSequence.
            Linkify.addLinks(textView, Linkify.WEB_URLS);
            Spannable text;

            if (textView.getText() != null) {
                // Only Spannable text can take new spans; any other text type falls through and
                // charSequence is returned untouched.
                if (textView.getText() instanceof Spannable) {
                    text = (Spannable) textView.getText();
                    charSequence = text;
                    // Covers the whole text, so a URLSpan that was already there before Linkify
                    // ran is replaced as well.
                    URLSpan[] spans = text.getSpans(0, textView.length(), URLSpan.class);
                    for (int i = spans.length - 1; i >= 0; i--) {
                        URLSpan oldSpan = spans[i];
                        // Start and end must be read before removeSpan, because once the span is
                        // detached its positions are no longer reported.
                        int start = text.getSpanStart(oldSpan);
                        int end = text.getSpanEnd(oldSpan);
                        String url = oldSpan.getURL();

                        // removes old link format with auto browser; then set the custom one
                        text.removeSpan(oldSpan);
                        // With EXCLUSIVE_EXCLUSIVE, text later typed at either edge is not pulled
                        // into the link.
                        text.setSpan(new CustomTabsURLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return charSequence;
    }

    /**
     * Left empty, because a focus change does not affect the links.
     */
    @Override
    public void onFocusChanged(View view, CharSequence charSequence, boolean b, int i, Rect rect) {
    }
}
