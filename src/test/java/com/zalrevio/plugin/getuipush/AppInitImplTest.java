/*
 * Checks that the app start, run by Robolectric through MApplication, starts the Getui push
 * service first and then the event service with a non-empty clientid extra.
 */
package com.zalrevio.plugin.getuipush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppInitImplTest {
    @Test
    public void appStartInitialisesPush() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Order matters: getNextStartedService returns the started services one at a time, in the
        // order they were started.
        assertEquals(GTPushService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        Intent events = app.getNextStartedService();
        assertEquals(GTIntentService.class.getName(), events.getComponent().getClassName());
        assertTrue(events.getStringExtra("clientid").length() > 0);
    }
}
