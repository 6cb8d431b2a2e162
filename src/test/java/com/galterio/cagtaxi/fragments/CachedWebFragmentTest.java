/*
 * Tests CachedWebFragment hosted in MainActivity's main_view against StandIn's taxi_info entry. A
 * first visit records one HEAD and one GET for PAGE, and stores the HTML in WebCacheHelper under
 * URL. A second visit adds only a HEAD and shows the same HTML. After last_modified and html
 * change, the next visit does a second GET and shows the new HTML. With the entry marked
 * unreachable, the cached copy is shown when present and the no-connection alert otherwise. A page
 * removed while its check is held only hides its loading view and raises no alert.
 */
package com.galterio.cagtaxi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.galterio.cagtaxi.AppTest;
import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.StandIn;
import com.galterio.cagtaxi.activities.MainActivity;
import com.galterio.cagtaxi.helpers.WebCacheHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

public class CachedWebFragmentTest extends AppTest {

    /**
     * URL is the key the cache is read and seeded with; PAGE is the same path in the form StandIn
     * counts it, as in "HEAD " + PAGE or "GET " + PAGE.
     */
    private static final String URL = "https://cdn.infohost.example/public/html/taxi/taxi_info.html";
    private static final String PAGE = "/public/html/taxi/taxi_info.html";

    /**
     * Set on the first showPage call and reused, so all pages shown in one test sit in one
     * activity; the third test starts its own instead.
     */
    private MainActivity main;

    @Before
    public void storageMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test has new storage, while WebCacheHelper makes its folder once per process.
        new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "webcachehelper").mkdirs();
    }

    /** Hosts the page in the main screen, as a screen of the app would, and returns its WebView. */
    private WebView showPage() {
        if (main == null) {
            main = startMain();
        }
        // A fresh fragment on each call, so every showPage makes the page load and run its check
        // again rather than reuse a view.
        CachedWebFragment page = new CachedWebFragment();
        // commitNow runs the transaction at once, so getView on the next line already returns the
        // fragment's view.
        main.getSupportFragmentManager().beginTransaction().add(R.id.main_view, page).commitNow();
        return page.getView().findViewById(R.id.webView);
    }

    private static String shown(WebView view) {
        // Data of the last loadDataWithBaseURL call, or null when the WebView was never given
        // data, as when only the no-connection alert is shown.
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? null : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private static void taxiInfo(String key, Object value) throws Exception {
        // Edits the taxi_info object and writes it back; JSONObject.put returns the same object,
        // so the edited object is what StandIn.edit receives.
        JSONObject page = StandIn.data().getJSONObject("taxi_info");
        StandIn.edit("taxi_info", page.put(key, value));
    }

    @Test
    public void pageIsDownloadedCachedAndShownFromCacheUntilTheServersCopyIsNewer() throws Exception {
        String html = StandIn.data().getJSONObject("taxi_info").getString("html");
        final WebView first = showPage();
        // The page being shown and the copy being cached are waited for one after the other, so
        // the request counts are read only after both hold.
        StandIn.waitFor(() -> html.equals(shown(first)));
        StandIn.waitFor(() -> html.equals(WebCacheHelper.getInstance().getAsString(URL)));
        assertEquals(1, StandIn.count("HEAD " + PAGE));
        assertEquals(1, StandIn.count("GET " + PAGE));

        final WebView second = showPage();
        StandIn.waitFor(() -> html.equals(shown(second)));
        // Second visit: the HEAD count rises to 2 while GET stays at 1, so the shown HTML came
        // from the cache.
        assertEquals(2, StandIn.count("HEAD " + PAGE));
        assertEquals(1, StandIn.count("GET " + PAGE));

        // After both fields change, the third visit has to GET again: the count reaches 2 and the
        // new HTML is shown.
        taxiInfo("last_modified", "Tue, 01 Jan 2030 08:00:00 GMT");
        taxiInfo("html", "<html><body>New taxi info</body></html>");
        final WebView third = showPage();
        StandIn.waitFor(() -> "<html><body>New taxi info</body></html>".equals(shown(third)));
        assertEquals(2, StandIn.count("GET " + PAGE));
    }

    @Test
    public void unreachableServerShowsTheCachedCopyOrTheNoConnectionAlert() throws Exception {
        taxiInfo("unreachable", true);
        // Seeds the cache directly and waits until it reads back, so the next page finds a copy
        // while the server cannot be reached.
        WebCacheHelper.getInstance().put(URL, "<html><body>Cached taxi info</body></html>");
        StandIn.waitFor(() -> WebCacheHelper.getInstance().getAsString(URL) != null);
        final WebView cached = showPage();
        StandIn.waitFor(() -> "<html><body>Cached taxi info</body></html>".equals(shown(cached)));

        // With the "webcache" preferences cleared, the next page shows the no-connection alert and
        // never receives any data.
        main.getSharedPreferences("webcache", 0).edit().clear().commit();
        final WebView empty = showPage();
        StandIn.waitFor(() -> alertMessage() != null);
        assertEquals(main.getString(R.string.alert_no_connection), alertMessage());
        assertNull(shown(empty));
    }

    @Test
    public void pageLeftBeforeItsCheckFailsJustStopsLoading() throws Exception {
        taxiInfo("unreachable", true);
        main = startMain();
        CachedWebFragment page = new CachedWebFragment();
        View loading;
        // While StandIn is held, the fragment is added and removed before its check can fail. The
        // finally releases the hold even if a step throws.
        StandIn.hold(true);
        try {
            main.getSupportFragmentManager().beginTransaction().add(R.id.main_view, page).commitNow();
            // Taken before removal, because the fragment's view cannot be looked up once it is
            // gone.
            loading = page.getView().findViewById(R.id.llLoading);
            main.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        } finally {
            StandIn.hold(false);
        }
        // After release the check fails. The loading view must still turn GONE, and no alert may
        // appear for a page that is no longer shown.
        StandIn.waitFor(() -> loading.getVisibility() == View.GONE);
        assertNull(latestAlert());
    }
}
