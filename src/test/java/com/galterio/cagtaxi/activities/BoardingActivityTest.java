/*
 * Drives the boarding screen through Robolectric. One test pages through its slider, checking the
 * close button's label and the stored show-boarding flag. The other checks that a dialog is
 * showing once setup returns.
 */
package com.galterio.cagtaxi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galterio.cagtaxi.AppTest;
import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.StandIn;
import com.galterio.cagtaxi.helpers.Prefs;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class BoardingActivityTest extends AppTest {

    @Test
    public void fourPagesSkipThenDoneAndClosingStoresNotAgain() {
        BoardingActivity boarding = Robolectric.buildActivity(BoardingActivity.class).setup().get();
        ViewPager pager = boarding.findViewById(R.id.slider);
        CirclePageIndicator indicator = boarding.findViewById(R.id.tut_indicator);
        TextView close = boarding.findViewById(R.id.btnClose);
        assertEquals(4, indicator.getPageCount());
        assertEquals("Skip", close.getText().toString());

        // Pages 1 to 3 of the four are visited in turn. The label stays Skip on pages 1 and 2 and
        // turns to Done only on the last page, index 3.
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            StandIn.idleFor(0);
            assertEquals(page, indicator.getCurrentPage());
            assertEquals(page < 3 ? "Skip" : "Done", close.getText().toString());
        }

        // Closing from the last page must finish the screen and clear the show-boarding flag. A
        // registration profile screen started afterwards then starts no further screen, whereas
        // with the flag still set it opens boarding first, as RegistrationProfileActivityTest
        // checks.
        close.performClick();
        assertTrue(boarding.isFinishing());
        assertFalse(Prefs.getShowBoarding());
        RegistrationProfileActivity next = start(RegistrationProfileActivity.class, null);
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void playServicesCheckShowsTheLibrarysDialog() {
        // Only setup is run here; the most recent dialog shown during it must still be visible.
        Robolectric.buildActivity(BoardingActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }
}
