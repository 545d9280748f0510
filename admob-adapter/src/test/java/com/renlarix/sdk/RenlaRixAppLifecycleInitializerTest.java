/*
 * Checks that RenlaRixAppLifecycleInitializer.init keeps the given application in
 * AppLifecycleHelper.applicationContext, and that a null context leads to a logged error, not a
 * thrown one.
 */
package com.renlarix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RenlaRixAppLifecycleInitializerTest {
    @Test
    public void initStartsTheLifecycleHelperAndLogsAnError() throws Throwable {
        Application application = RuntimeEnvironment.getApplication();
        RenlaRixAppLifecycleInitializer.init(application);
        // This call is expected to return normally, with a NullPointerException logged under tag
        // "RenlaRix".
        RenlaRixAppLifecycleInitializer.init(null);

        assertSame(application, AppLifecycleHelper.applicationContext);
        // Reads the first log entry for the tag, which fails if init(null) logged nothing.
        assertEquals(NullPointerException.class, ShadowLog.getLogsForTag("RenlaRix").get(0).throwable.getClass());
    }
}
