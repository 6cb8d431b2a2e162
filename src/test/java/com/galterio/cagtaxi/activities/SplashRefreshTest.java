/*
 * Tests how the launcher picks a bundled splash by screen ratio and keeps a downloaded splash
 * current. The file lives at splash_helper/splash.jpg under the files directory. Its Last-Modified
 * value sits in the splash_last_modified preferences, keyed by the image's full address. Each
 * launch makes one HEAD request. A GET follows on the first launch and again once the date in
 * StandIn's data changes.
 */
package com.galterio.cagtaxi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import com.galterio.cagtaxi.AppTest;
import com.galterio.cagtaxi.Launch;
import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.StandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

public class SplashRefreshTest extends AppTest {

    /** The splash the default screen's ratio (320 x 470 px, 1.47) asks for. */
    private static final String SPLASH = "/public/splash/taxi-android-1536x2048.jpg";

    private static File stored() {
        // The path where the downloaded splash must end up, checked for existence and a non-zero
        // length.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "splash_helper/splash.jpg");
    }

    private static String storedDate() {
        // The stored date for the splash, or null before the first download has recorded one.
        return RuntimeEnvironment.getApplication().getSharedPreferences("splash_last_modified", 0)
                .getString("http://cdn.splash-media.example" + SPLASH, null);
    }

    private static int splashResource(Activity splash) {
        // Reads which drawable resource the splash image view was created from, so the bundled
        // choice can be compared by id.
        return shadowOf(((ImageView) splash.findViewById(R.id.imgSplash)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void splashIsDownloadedOnceShownFromStoreAndRefreshedWhenNewer() throws Exception {
        Activity first = Launch.launcher().get();
        // With nothing stored yet, the bundled splashar43 drawable is shown while the download
        // runs in the background.
        assertEquals(R.drawable.splashar43, splashResource(first));
        StandIn.waitFor(() -> stored().exists() && storedDate() != null);
        assertEquals(StandIn.data().getString("splash_last_modified"), storedDate());
        assertEquals(1, StandIn.count("HEAD " + SPLASH));
        assertEquals(1, StandIn.count("GET " + SPLASH));

        // A second launch shows the stored file instead, so the drawable is no longer that
        // resource. It sends one more HEAD but, with an unchanged date, no second GET.
        Activity second = Launch.launcher().get();
        assertNotEquals(R.drawable.splashar43, splashResource(second));
        StandIn.waitFor(() -> StandIn.count("HEAD " + SPLASH) == 2);
        StandIn.settle();
        assertEquals(1, StandIn.count("GET " + SPLASH));

        // Changing the date in StandIn's data makes the next launch download again and record the
        // new date.
        StandIn.edit("splash_last_modified", "Wed, 16 Dec 2026 08:00:00 GMT");
        Launch.launcher();
        StandIn.waitFor(() -> "Wed, 16 Dec 2026 08:00:00 GMT".equals(storedDate()));
        assertEquals(2, StandIn.count("GET " + SPLASH));
        assertTrue(stored().length() > 0);
    }

    @Test
    @Config(qualifiers = "de")
    public void commaDecimalLocaleStillPicksTheSplashByRatio() throws Exception {
        assertEquals(R.drawable.splashar43, splashResource(Launch.launcher().get()));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void tallScreenGetsTheSixteenByNineSplash() throws Exception {
        Activity splash = Launch.launcher().get();
        assertEquals(R.drawable.splashar169, splashResource(splash));
        StandIn.waitFor(() -> StandIn.count("HEAD /public/splash/taxi-android-1080x1920.jpg") == 1);
    }
}
