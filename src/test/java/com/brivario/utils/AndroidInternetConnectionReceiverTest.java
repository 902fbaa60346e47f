/*
 * Sends the connectivity-change broadcast three times and reads what NativeSide recorded. Before
 * loading nothing is passed on. After loading, the default active network gives true, and no
 * active network gives false.
 */
package com.brivario.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class AndroidInternetConnectionReceiverTest {
    @Test
    public void connectivityChangeReachesTheNativeSideOnceLoaded() {
        NativeSide.clear();
        AndroidCppLoadedInfo.reset();
        Application application = RuntimeEnvironment.getApplication();

        sendConnectivityChange(application);
        // This update is dropped rather than queued: three broadcasts end as only two entries.
        assertEquals(List.of(), NativeSide.internetConnectionUpdates);

        AndroidCppLoadedInfo.nativeCallSetIsCppLoaded();
        sendConnectivityChange(application);
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        sendConnectivityChange(application);
        assertEquals(List.of(true, false), NativeSide.internetConnectionUpdates);
    }

    private void sendConnectivityChange(Application application) {
        application.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Idle delivers the broadcast on the main looper before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
