/*
 * Tests the tutorial screen, which is opened with a type extra. The settings type pages through
 * every image, a single-image type shows no indicator, and closing writes show-again flags into
 * the tutorial preferences. images reads the screen's private images array by reflection, so
 * renaming that field breaks these tests. open builds the screen with the extra and runs setup.
 */
package com.galterio.cagtaxi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.viewpager.widget.ViewPager;

import com.galterio.cagtaxi.AppTest;
import com.galterio.cagtaxi.R;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;

public class TutorialActivityTest extends AppTest {

    /** The images the tutorial pages through. */
    public static int[] images(TutorialActivity tutorial) throws Exception {
        // getDeclaredField looks only at fields declared on TutorialActivity itself, and
        // setAccessible opens the private field for reading.
        Field images = TutorialActivity.class.getDeclaredField("images");
        images.setAccessible(true);
        return (int[]) images.get(tutorial);
    }

    private static ActivityController<TutorialActivity> open(String type) {
        return Robolectric.buildActivity(TutorialActivity.class,
                new Intent().putExtra("type", type)).setup();
    }

    @Test
    public void settingsPagesEveryTutorialInOrderAndTickedCheckStoresNotAgain() throws Exception {
        startMain();
        ActivityController<TutorialActivity> controller = open("settings");
        TutorialActivity tutorial = controller.get();
        ViewPager pager = tutorial.findViewById(R.id.slider);

        // Five images are expected in exactly this order, and the pager and indicator must both
        // count five.
        assertTrue(Arrays.equals(new int[]{R.drawable.tutorial_home, R.drawable.tutorial_notification,
                R.drawable.tutorial_flight_info, R.drawable.tutorial_feedback, R.drawable.tutorial_notifications}, images(tutorial)));
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((CirclePageIndicator) tutorial.findViewById(R.id.tut_indicator)).getPageCount());

        // The check box is left as it starts. Closing and then destroying must store false for
        // home, flight_info, feedback and notifications, the default of true being used only when
        // a key is absent.
        tutorial.findViewById(R.id.btnClose).performClick();
        controller.pause().stop().destroy();
        SharedPreferences flags = tutorial.getSharedPreferences("tutorial", 0);
        for (String key : new String[]{"home", "flight_info", "feedback", "notifications"}) {
            assertEquals(key, false, flags.getBoolean(key, true));
        }
    }

    @Test
    public void singleImageTypeHasNoIndicatorAndUntickedCheckStoresShowAgain() {
        startMain();
        ActivityController<TutorialActivity> controller = open("feedback");
        TutorialActivity tutorial = controller.get();
        // A count of 0 shows the indicator has no pages when the type has one image.
        assertEquals(0, ((CirclePageIndicator) tutorial.findViewById(R.id.tut_indicator)).getPageCount());

        // Clicking checktext1 changes the check, so destroying stores true for feedback, meaning
        // it shows again.
        tutorial.findViewById(R.id.checktext1).performClick();
        controller.pause().stop().destroy();
        assertEquals(true, tutorial.getSharedPreferences("tutorial", 0).getBoolean("feedback", false));
    }
}
