/*
 * Shows an HTML info page in a WebView, reusing the copy stored by WebCacheHelper unless the
 * server reports a newer one. When the view is created, a background thread sends a HEAD request
 * and, based on the status code and Last-Modified header, posts either ShowCachedPage or
 * GetNewPage to a Handler bound to the creating thread. GetNewPage downloads the page, displays it
 * and stores it in the cache. ShowCachedPage displays the cached copy, or shows an alert when
 * there is none. The loading panel appears before the HEAD request and is hidden by whichever
 * runnable ends the flow.
 */
package com.galterio.cagtaxi.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.helpers.Helpers;
import com.galterio.cagtaxi.helpers.WSHelper.WSHelper;
import com.galterio.cagtaxi.helpers.WebCacheHelper;
import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpHead;
import cz.msebera.android.httpclient.client.utils.DateUtils;

import java.util.Date;

public class CachedWebFragment extends Fragment {

    /**
     * The only page this fragment shows; onCreateView passes it to showPage once.
     */
    private static final String URL = "https://cdn.infohost.example/public/html/taxi/taxi_info.html";
    private View view;

    private WebView webView;
    private LinearLayout llLoading;

    private AsyncHttpClient httpClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_cached_web, container, false);

        TextView lblActionBarTitle = view.findViewById(R.id.lblActionBarTitle);
        lblActionBarTitle.setText(getResources().getString(R.string.tab_info));

        addWidgets();

        // The client must exist before showPage, because both the HEAD thread and GetNewPage use
        // it; the timeout is 30 * 1000 = 30000 ms.
        httpClient = new AsyncHttpClient();
        httpClient.setUserAgent(WSHelper.getUserAgent());
        httpClient.setTimeout(30 * 1000);

        showPage(URL);

        FlurryAgent.logEvent("View [Info] loaded");

        return view;
    }

    private void showPage(String url) {
        //Always check on real-time HTTP header first
        checkHTTPHeader(url);
    }

    private void checkHTTPHeader(final String url) {
        llLoading.setVisibility(View.VISIBLE);

        // Created on the calling thread (the main thread, from onCreateView), so the posted
        // runnables can touch views.
        final Handler handler = new Handler();
        new Thread() {

            @Override
            public void run() {
                try {

                    // This is a blocking call, which is why it runs on a plain Thread; Android
                    // does not allow network access on the main thread.
                    HttpResponse res = httpClient.getHttpClient().execute(new HttpHead(URL));
                    int statusCode = res.getStatusLine().getStatusCode();

                    // Any 4xx or 5xx reply, for example 404, falls back to the cache; the
                    // alert_error text appears only if nothing is cached.
                    if (statusCode >= 400) {

                        Log.w(CachedWebFragment.class.getSimpleName(), "Error getting HTTP header " + mangle(url) + ". StatusCode: " + statusCode);
                        handler.post(new ShowCachedPage(url, R.string.alert_error));
                        return;
                    }

                    //url exists and is OK

                    Header[] headers = res.getHeaders("Last-Modified");
                    // Without Last-Modified there is nothing to compare with the cache time, so
                    // the page is always downloaded.
                    if (headers.length == 0) {
                        handler.post(new GetNewPage(url));
                    } else {

                        Date date = null;
                        try {
                            // A parse exception leads to a download, and so does a null result,
                            // through the check below.
                            date = DateUtils.parseDate(headers[0].getValue());
                        }
                        catch (Exception e) {
                            Log.w(CachedWebFragment.class.getSimpleName(), "Error getting HTTP header " + mangle(url) + ". Can't parse last modified date :" + headers[0].getValue());
                            handler.post(new GetNewPage(url));
                            return;
                        }

                        // Compared in milliseconds with Date.getTime(); for example, a server time
                        // of 900000 against a cache time of 1000000 keeps the cached copy.
                        long cacheTime = WebCacheHelper.getInstance().getCacheTime(url);
                        // Downloads only when the server copy is strictly newer than the cache
                        // time, or its date can't be parsed. An equal time reuses the cache.
                        if (date == null || date.getTime() > cacheTime) {
                            handler.post(new GetNewPage(url));
                        } else
                            handler.post(new ShowCachedPage(url));
                    }
                }
                catch (Exception e) {
                    // Any failure of the HEAD request, such as a timeout or no network, lands
                    // here; the no-connection alert appears only when no cached copy exists.
                    Log.w(CachedWebFragment.class.getSimpleName(), "Error getting HTTP header " + mangle(url));
                    e.printStackTrace();

                    //might be that of no connection
                    handler.post(new ShowCachedPage(url, R.string.alert_no_connection));
                }
            }
        }.start();
    }

    private void addWidgets() {

        webView = view.findViewById(R.id.webView);

        llLoading = view.findViewById(R.id.llLoading);
    }

    /**
     * Strips the known host prefixes for log output; for example, URL becomes
     * "public/html/taxi/taxi_info.html".
     */
    private String mangle(String url) {
        url = url.replace("https://cdn.infohost.example/", "");
        url = url.replace("https://ws.infohost.example/", "");
        url = url.replace("http://cdn.infohost.example/", "");
        url = url.replace("http://ws.infohost.example/", "");
        return url;
    }

    private class ShowCachedPage implements Runnable {
        String url;
        String errorMessage;

        /**
         * errorMessage stays null, so a missing cache is only logged, with no dialog.
         */
        public ShowCachedPage(String url) {
            this.url = url;
        }

        /**
         * An id of 0 means no message, as with the one-argument constructor. A missing cache is
         * then only logged. The text comes from the view's resources, which stay reachable on the
         * HEAD thread after the fragment is left.
         */
        public ShowCachedPage(String url, int errorMessageId) {
            this.url = url;
            if (errorMessageId != 0)
                this.errorMessage = view.getResources().getString(errorMessageId);
        }

        @Override
        public void run() {
            // Hidden first, so the loader also disappears on the early return below.
            llLoading.setVisibility(View.GONE);

            String html = WebCacheHelper.getInstance().getAsString(url);
            if (html == null //Can be caused by initial load during no connection
                    ) {
                if (errorMessage != null)
                    Helpers.showSimpleDialogAlert(getActivity(), errorMessage);
                else
                    Log.w(CachedWebFragment.class.getSimpleName(), "Error locating cache for key " + mangle(url) + ". It is determined that cache exist, but we can't find it.");

                return;
            }
            // With a null base URL the page gets about:blank as its base, so relative links in the
            // HTML do not resolve against the server.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    /**
     * Runs on the Handler's thread; AsyncHttpClient performs the GET in the background and
     * delivers its callbacks back on that thread.
     */
    private class GetNewPage implements Runnable {
        String url;

        public GetNewPage(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            httpClient.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    llLoading.setVisibility(View.GONE);

                    // The body is decoded with the platform default charset, and the same text is
                    // both displayed and stored in the cache.
                    webView.loadDataWithBaseURL(null, new String(responseBody), "text/html", "UTF-8", null);

                    WebCacheHelper.getInstance().put(url, new String(responseBody));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // On failure the loader is hidden and only a log is written; the cache is not
                    // consulted on this path.
                    llLoading.setVisibility(View.GONE);

                    Log.w(CachedWebFragment.class.getSimpleName(), "Error loading page " + mangle(url) + ", although HEAD has determined that the URL is ok.");
                    error.printStackTrace();
                }
            });
        }
    }
}
