package com.galterio.cagtaxi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * Base of the app's tests: the stand-in server is running, and its data is as shipped.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    @Before
    public void startStandIn() throws Exception {
        StandIn.start();
    }

    @After
    public void restoreStandInData() throws Exception {
        StandIn.restoreData();
    }
}
