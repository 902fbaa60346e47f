/*
 * Runs the full Robolectric start (create, start, resume through setup()). It checks that
 * afterwards both getters are non-null, which shows that onCreate built the two bridges.
 */
package com.brivario;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidPokerQtActivityTest {
    @Test
    public void startCreatesBothBridges() {
        AndroidPokerQtActivity activity =
                Robolectric.buildActivity(AndroidPokerQtActivity.class).setup().get();

        assertNotNull(activity.getLocalNotificationAdapter());
        assertNotNull(activity.getImagePicker());
    }
}
