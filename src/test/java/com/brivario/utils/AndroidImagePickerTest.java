/*
 * Follows a photo from the gallery pick to the native side. @Before registers a content provider
 * for test.gallery, starts the activity, asks the picker to pick and captures the intent it
 * starts. The tests write a file for the provider to serve and return a result with a content URI
 * for it. They then mark the native side loaded and read what NativeSide recorded. Native graphics
 * mode makes decoding and pixels real, so sizes and colours can be checked.
 */
package com.brivario.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.brivario.AndroidPokerQtActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import stubs.NativeSide;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidImagePickerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AndroidPokerQtActivity activity;
    private ShadowActivity.IntentForResult pick;

    /** The gallery's stand-in: one image, its name and its file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance, so each test sets the file
         * here before returning a result.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns this one row, whatever URI or projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "_data"});
            cursor.addRow(new Object[] {"holiday.png", file.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void pickPhoto() {
        NativeSide.clear();
        AndroidCppLoadedInfo.reset();
        // Registered before the pick, so the URI in returnPick resolves to this provider.
        Robolectric.buildContentProvider(Gallery.class).create("test.gallery");
        activity = Robolectric.buildActivity(AndroidPokerQtActivity.class).setup().get();
        activity.getImagePicker().nativeCallPickPhoto();
        pick = shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void pickedPhotoReachesTheNativeSideTurnedAndSquare() throws IOException {
        assertEquals("android.intent.action.PICK", pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // receiveResult finds this request code again through the captured intent.
        assertEquals(1735, pick.requestCode);

        writePhoto();
        returnPick(Activity.RESULT_OK);
        // The picked image is held until loading, just as notification clicks are.
        assertTrue(NativeSide.chosenImages.isEmpty());
        AndroidCppLoadedInfo.nativeCallSetIsCppLoaded();

        // The provider reports holiday.png, but the name handed on is expected to end in .jpg.
        assertEquals(List.of("holiday.jpg"), NativeSide.chosenImageNames);
        Bitmap chosen = NativeSide.chosenImages.get(0);
        // After the 90-degree turn the 1200 by 800 photo is 800 wide and 1200 high, and a 400 by
        // 400 square is expected.
        assertEquals(400, chosen.getWidth());
        assertEquals(400, chosen.getHeight());
        // Red was the left half, and a clockwise turn makes it the top, so both ends of row 0 must
        // be red. Without the turn, these two ends would show different colours.
        for (int x : new int[] {0, 399}) {
            int pixel = chosen.getPixel(x, 0);
            // Thresholds rather than exact values, because JPEG and scaling shift colours. The
            // pixel in hex is the failure message.
            assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 60);
        }
    }

    @Test
    public void cancelledOrUndecodablePickHandsNothingOn() throws IOException {
        writePhoto();
        // A cancelled result hands nothing on, even though a readable photo is in place.
        returnPick(Activity.RESULT_CANCELED);
        // An empty file that cannot be decoded, returned below with RESULT_OK.
        Gallery.file = folder.newFile("notes.txt");
        returnPick(Activity.RESULT_OK);
        // Loading runs everything queued, so the empty list shows that neither result queued an
        // image.
        AndroidCppLoadedInfo.nativeCallSetIsCppLoaded();

        assertTrue(NativeSide.chosenImageNames.isEmpty());
    }

    /** Left half red, right half blue; EXIF says it is to be turned 90 degrees clockwise. */
    private void writePhoto() throws IOException {
        Bitmap photo = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.BLUE);
        // The clip limits the red fill to x 0 to 600, the left half.
        canvas.clipRect(0, 0, 600, 800);
        canvas.drawColor(Color.RED);
        Gallery.file = folder.newFile("holiday.png");
        try (FileOutputStream out = new FileOutputStream(Gallery.file)) {
            // The bytes are JPEG whatever the file name says, and the provider still reports
            // image/png.
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(Gallery.file.getPath());
        // By the EXIF orientation rule, ROTATE_90 means the image must be turned 90 degrees
        // clockwise for display.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
    }

    private void returnPick(int resultCode) {
        // Matches the pending request by its intent, then calls the activity's onActivityResult,
        // which hands it to the picker.
        shadowOf(activity).receiveResult(pick.intent, resultCode,
                new Intent().setData(Uri.parse("content://test.gallery/images/1")));
    }
}
