// Stand-in for the native (Qt/C++) side, which is not rebuilt here: Robolectric shadows of the
// Java side's three `native` methods that keep what they were handed, so that a test sees what
// reached the native side. Registered in src/test/resources/robolectric.properties.
package stubs;

import android.graphics.Bitmap;

import com.brivario.localnotification.AndroidLocalNotificationReceiver;
import com.brivario.utils.AndroidImagePicker;
import com.brivario.utils.AndroidInternetConnectionReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

public class NativeSide {
    public static final List<String> clickedNotificationIds = new ArrayList<>();
    public static final List<String> chosenImageNames = new ArrayList<>();
    public static final List<Bitmap> chosenImages = new ArrayList<>();
    public static final List<Boolean> internetConnectionUpdates = new ArrayList<>();

    public static void clear() {
        clickedNotificationIds.clear();
        chosenImageNames.clear();
        chosenImages.clear();
        internetConnectionUpdates.clear();
    }

    @Implements(AndroidLocalNotificationReceiver.class)
    public static class LocalNotificationReceiver extends ShadowBroadcastReceiver {
        @Implementation
        protected static void nativeLocalNotificationClickedWithId(String notificationId) {
            clickedNotificationIds.add(notificationId);
        }
    }

    @Implements(AndroidImagePicker.class)
    public static class ImagePicker {
        @Implementation
        protected static void nativePassChosenImageToQt(String fileName, Bitmap bitmap) {
            chosenImageNames.add(fileName);
            chosenImages.add(bitmap);
        }
    }

    @Implements(AndroidInternetConnectionReceiver.class)
    public static class InternetConnectionReceiver extends ShadowBroadcastReceiver {
        @Implementation
        protected static void nativeInternetConnectionUpdated(boolean internetConnection) {
            internetConnectionUpdates.add(internetConnection);
        }
    }
}
