/*
 * Checks that a token saved by one FCMData is seen as current by the next one.
 */
package ru.zenrenix.www.fcm;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push registration (FCMManager.registeredDeviceId) is not repeated needlessly. */
@RunWith(RobolectricTestRunner.class)
public class FCMDataTest {

    @Test
    public void sameTokenWithinADayNeedsNoNewRegistration() {
        new FCMData(RuntimeEnvironment.getApplication()).save(); // the server accepted the token
        // A new instance reads what save stored, so right after a save no update is needed.
        assertFalse(new FCMData(RuntimeEnvironment.getApplication()).isNeedUpdate());
    }
}
