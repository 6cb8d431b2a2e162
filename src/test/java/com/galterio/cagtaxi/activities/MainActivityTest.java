/*
 * Checks the main screen's tab bar, its first-visit tutorials, the device token it sends on
 * creation and the airline info page. Each test begins from AppTest's startMain and reaches the
 * tabs as children of the button row, whose index matches the pager page. Tutorial starts are read
 * back through nextStarted. They are switched off by writing false into the same tutorial
 * preferences that the tutorial screen writes when closed.
 */
package com.galterio.cagtaxi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galterio.cagtaxi.AppTest;
import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.StandIn;
import com.galterio.cagtaxi.fragments.WebFragment;
import com.galterio.cagtaxi.helpers.Prefs;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void eachTabShowsItsPageAndOnlyTheChosenTabIsHighlighted() {
        MainActivity main = startMain();
        ViewPager pager = main.findViewById(R.id.pgrContent);
        ViewGroup buttons = main.findViewById(R.id.linButtons);

        // Tabs are clicked from last to first, so the pager must move backwards too. Each click,
        // not the page the screen opened on, decides where it lands.
        for (int page = buttons.getChildCount() - 1; page >= 0; page--) {
            buttons.getChildAt(page).performClick();
            assertEquals(page, pager.getCurrentItem());
            // After every click all tabs are rechecked. Each tab is a FrameLayout whose first
            // child is the label. The chosen tab has the selected colour with white text, and
            // every other tab has the unselected colour with black text.
            for (int i = 0; i < buttons.getChildCount(); i++) {
                TextView tab = (TextView) ((FrameLayout) buttons.getChildAt(i)).getChildAt(0);
                assertEquals(main.getColor(i == page ? R.color.selectedcolor : R.color.unselectedcolor),
                        ((ColorDrawable) tab.getBackground()).getColor());
                assertEquals(main.getColor(i == page ? R.color.white : R.color.black), tab.getCurrentTextColor());
            }
        }
    }

    @Test
    public void firstVisitsOpenTutorialsUntilNotToBeShownAgain() {
        MainActivity main = startMain();
        ViewGroup buttons = main.findViewById(R.id.linButtons);
        // The home tutorial is expected straight after start, before any click. Tabs 2 and 3 each
        // start their own type, and tab 1 is left out of this test.
        assertEquals("home", nextStarted(main, TutorialActivity.class).getStringExtra("type"));
        buttons.getChildAt(2).performClick();
        assertEquals("feedback", nextStarted(main, TutorialActivity.class).getStringExtra("type"));
        buttons.getChildAt(3).performClick();
        assertEquals("notifications", nextStarted(main, TutorialActivity.class).getStringExtra("type"));

        // commit writes synchronously, so all three flags are false before the tabs are clicked
        // again. The main screen then starts no tutorial for any of them.
        main.getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit()
                .putBoolean("home", false).putBoolean("feedback", false).putBoolean("notifications", false).commit();
        for (int tab : new int[]{0, 2, 3}) {
            buttons.getChildAt(tab).performClick();
        }
        assertNull(nextStarted(main, TutorialActivity.class));
    }

    @Test
    public void storedDeviceTokenIsSentOnCreate() throws Exception {
        Prefs.setToken("device-token-on-create");
        startMain();
        // Waits until the driver record under AppTest's GUID carries the token stored before the
        // screen started.
        StandIn.waitFor(() -> "device-token-on-create".equals(StandIn.driver(GUID).getString("token")));
    }

    @Test
    public void airlineInfoTabShowsItsPageWithTitleAndNoBackButton() {
        MainActivity main = startMain();
        ((ViewGroup) main.findViewById(R.id.linButtons)).getChildAt(1).performClick();
        // The airline page is the WebFragment at pager position 1. Its web view must have loaded
        // the airline info address, its bar must show the tab's title string, and the back image
        // must be gone.
        WebFragment airline = page(main, 1);
        View view = airline.getView();

        assertEquals("http://app.example/taxi/airline_info",
                shadowOf((WebView) view.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(main.getString(R.string.tab_airlineinfo),
                ((TextView) view.findViewById(R.id.lblActionBarTitle)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.img_back).getVisibility());
    }
}
