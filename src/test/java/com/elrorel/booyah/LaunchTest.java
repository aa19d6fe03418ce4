/*
 * Checks that starting the app as the launcher does opens WelcomingActivity with a visible start
 * button. The class setup calls DeviceHost.server once, and the test boots through DeviceHost
 * before Start.launch.
 */
package com.elrorel.booyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.elrorel.booyah.view.activities.WelcomingActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @BeforeClass
    public static void servers() {
        DeviceHost.server();
    }

    @Test
    public void launcherOpensWelcomeScreenWithStartButton() throws Exception {
        DeviceHost.boot();
        Activity activity = Start.launch();
        assertTrue(activity instanceof WelcomingActivity);
        View start = activity.findViewById(R.id.start_button);
        assertEquals(View.VISIBLE, start.getVisibility());
        // The button only has to become enabled within 5000 ms, not at once, so this polls instead
        // of asserting directly.
        assertTrue(DeviceHost.waitFor(start::isEnabled, 5000));
    }
}
