/*
 * Lets native code ask the user for a photo from the gallery and get it back as a square,
 * downscaled bitmap with a .jpg file name. nativeCallPickPhoto starts the picker, and the host
 * activity must forward its onActivityResult here. The result is decoded with a power-of-two
 * sample size aimed at 800x600, rotated by its EXIF orientation and cropped to a centred square.
 * Results go through the ImagePickerCallback built in the constructor: a chosen image reaches
 * native code once it is loaded, and some errors show a toast.
 */
package com.brivario.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.widget.Toast;

import com.brivario.vegasedition.R;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.logging.Logger;

public class AndroidImagePicker {
    private static final Logger LOGGER = Logger.getLogger(AndroidImagePicker.class.getSimpleName());

    private final Activity activity;

    /**
     * Matched in onActivityResult to tell this picker's result apart from other results the
     * activity receives.
     */
    private static final int REQUEST_PICK_PHOTO = 1735;
    private static final int ERROR_CODE_INCORRECT_FILE = 1;
    private static final int ERROR_CODE_IMAGE_TOO_BIG = 2;
    private static final int ERROR_CODE_NULL_POINTER = 3;
    private static final int ERROR_CODE_ERROR_CANCEL = 4;
    /**
     * Set in the constructor; each notify method checks it for null before use.
     */
    private ImagePickerCallback callback = null;

    public AndroidImagePicker(Activity activity) {
        this.activity = activity;
        this.callback = new ImagePickerCallback() {
            @Override
            public void onImageChosen(final String fileName, final Bitmap bitmap) {
                // The queued task holds the bitmap until native code is loaded, then passes it on
                // with its name.
                AndroidCppLoadedInfo.runWhenCppLoaded(new Runnable() {
                    @Override
                    public void run() {
                        nativePassChosenImageToQt(fileName, bitmap);
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                String message = null;
                // Only the incorrect-file and too-big errors show a toast; the null-pointer and
                // cancel codes leave message null and stay silent.
                switch (errorCode) {
                    case ERROR_CODE_INCORRECT_FILE:
                        message = AndroidImagePicker.this.activity.getString(R.string.File_incorrect);
                        break;
                    case ERROR_CODE_NULL_POINTER:
                        break;
                    case ERROR_CODE_IMAGE_TOO_BIG:
                        message = AndroidImagePicker.this.activity.getString(R.string.Image_too_big);
                        break;
                }
                if (message != null) {
                    Toast.makeText(AndroidImagePicker.this.activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes are left to the activity's other handlers.
        if (requestCode != REQUEST_PICK_PHOTO || callback == null) {
            return;
        }

        // Any result code other than RESULT_CANCELED is treated as a successful pick.
        if (resultCode == Activity.RESULT_CANCELED) {
            notifyError(ERROR_CODE_ERROR_CANCEL);
        } else
        {
            Bitmap bitmap = null;
            Uri uri = intent.getData();
            try
            {
                // Below API 19 the URI is resolved to a file path, header-checked and decoded from
                // disk; from API 19 on the content is read through a file descriptor.
                if (Build.VERSION.SDK_INT < 19) {
                    String path = getRealPathFromUri(uri);
                    if (path == null) {
                        notifyError(ERROR_CODE_NULL_POINTER);
                    }
                    else if (!isImageFile(path)) {
                        notifyError(ERROR_CODE_INCORRECT_FILE);
                    } else {
                        bitmap = decodeScaledBitmap(path);
                    }
                } else {
                    bitmap = loadScaledDownPhoto(uri);
                }

                // cropToSquare passes null through, so a null from either decode path reaches the
                // null-pointer error here.
                bitmap = cropToSquare(bitmap);
                if (bitmap == null) {
                    notifyError(ERROR_CODE_NULL_POINTER);
                } else {
                    notifyImageChosen(getJpgFileName(uri), bitmap);
                }
            } catch (OutOfMemoryError me) {
                LOGGER.severe("handleActivityResult exception: " + me.getMessage());
                notifyError(ERROR_CODE_IMAGE_TOO_BIG);
            }
        }
    }

    @Keep
    public void nativeCallPickPhoto() {
        if (activity != null) {
            // ACTION_PICK on the external images collection, narrowed to image MIME types.
            Intent imageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            imageIntent.setType("image/*");
            activity.startActivityForResult(imageIntent, REQUEST_PICK_PHOTO);
        }
    }

    private void notifyImageChosen(String fileName, Bitmap bitmap) {
        if (callback != null) {
            callback.onImageChosen(fileName, bitmap);
        }
    }

    private void notifyError(int errorCode) {
        if (callback != null) {
            callback.onError(errorCode);
        }
    }
    
    /**
     * Looks up a media URI's file-system path through the MediaStore DATA column. Returns null for
     * a null URI or activity, a null cursor or any exception, such as reading from an empty
     * result, and the finally block always closes the cursor.
     */
    private String getRealPathFromUri(Uri uri) {
        Cursor cursor = null;
        try {
            String _path = null;
            if (uri != null && activity != null)
            {
                String[] projection = { MediaStore.Images.ImageColumns.DATA };
                cursor = activity.getApplicationContext().getContentResolver().query(uri, projection, null, null, null);
                if (cursor == null) {
                    _path = null;
                } else {
                    int column_index = cursor.getColumnIndex(projection[0]);
                    cursor.moveToFirst();
                    if (cursor.getColumnCount() < column_index + 1) {
                        _path = null;
                    } else
                    {
                        _path = cursor.getString(column_index);
                    }
                }
            }
            return _path;
        }
        catch (Exception e) {
            LOGGER.severe("getRealPathFromURI exception: " + e.getLocalizedMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * Reads only the header; a non-image or unreadable file leaves outMimeType null, which gives
     * false.
     */
    private boolean isImageFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmOptions);
        if ((bmOptions.outMimeType != null) && (bmOptions.outMimeType.startsWith("image"))) {
            return true;
        }
        return false;
    }
    
    /**
     * The first pass reads only the dimensions to choose inSampleSize and the second decodes the
     * scaled pixels, so the full-size image is never held in memory.
     */
    private Bitmap decodeScaledBitmap(String path) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmOptions);

        bmOptions.inSampleSize = calculateInSampleSize(bmOptions, 800, 600);
        bmOptions.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(path, bmOptions);
        
        int orientation = getExifOrientation(path);
        // Normal orientation, which is also the default when EXIF has no orientation tag, skips
        // the rotation copy.
        if ((bm != null) && (orientation != ExifInterface.ORIENTATION_NORMAL)) {
            bm = rotateBitmap(bm, orientation);
        }
        return bm;
    }
    
    /**
     * Uses the same two-pass decode as decodeScaledBitmap, but reads from a content URI. EXIF is
     * read from a path, so rotation happens only when the URI also resolves to a file path.
     * Returns null for a null URI, activity or descriptor, or on IOException.
     */
    private Bitmap loadScaledDownPhoto(Uri uri) {
        try
        {
            if (uri == null || this.activity == null) {
                return null;
            }
            ParcelFileDescriptor parcelFileDescriptor =
                    this.activity.getApplicationContext().getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor == null) {
                return null;
            }
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bmOptions);
            bmOptions.inSampleSize = calculateInSampleSize(bmOptions, 800, 600);
            bmOptions.inJustDecodeBounds = false;
            Bitmap bm = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bmOptions);
            parcelFileDescriptor.close();
            String path = getRealPathFromUri(uri);
            if (path != null) {
                int orientation = getExifOrientation(path);
                if ((bm != null) && (orientation != ExifInterface.ORIENTATION_NORMAL)) {
                    bm = rotateBitmap(bm, orientation);
                }
            }
            return bm;
        }
        catch (IOException e) {
            LOGGER.severe("loadScaledDownPhoto exception: " + e.getMessage());
        }return null;
    }

    /**
     * Picks a power-of-two downscale factor so the decoded image comes out near 800x600. For
     * example, a 4000x3000 photo gives 4000/800 = 5 and 3000/600 = 5; the height ratio 5 is used,
     * rounded up to 8, and the image decodes at 500x375. An image within both bounds keeps 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int size = 1;
        // Integer division decides which side is further over its target; the ratio itself is then
        // rounded from a float.
        if ((height > reqHeight) || (width > reqWidth)) {
            int ratio;
            if (width / reqWidth > height / reqHeight) {
                ratio = Math.round((float) width / reqWidth);
            } else {
                ratio = Math.round((float) height / reqHeight);
            }
            // A ratio that rounds to 1 while a side is still over its bound is forced to 2; for
            // example, 900x600 gives 2 and decodes at 450x300.
            if (ratio == 1) {
                ratio = 2;
            }
            size = ratio;
        }
        // round up to the next power of two
        size--;
        // The shifts copy the highest set bit into every lower bit after the decrement, so powers
        // of two stay put: 5 becomes 4, then 7, and 8 is returned; 8 becomes 7 and returns 8; 1
        // becomes 0 and returns 1.
        size |= size >> 1;
        size |= size >> 2;
        size |= size >> 4;
        size |= size >> 8;
        size |= size >> 16;
        return size + 1;
    }
    
    /**
     * Falls back to normal orientation for a null path or when the EXIF data can't be read.
     */
    private int getExifOrientation(String path) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try
        {
            if (path != null)
            {
                ExifInterface exif = new ExifInterface(path);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
        }
        catch (IOException e) {
            LOGGER.severe("getExifOrientation exception: " + e.getMessage());
        }
        return orientation;
    }
    
    /**
     * Only the three pure rotations are mapped; mirrored orientations and any other value give 0
     * degrees.
     */
    private int exifOrientationToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
        return 0;
    }
    
    private Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        if (bitmap == null) {
            return null;
        }
        Bitmap newBitmap = null;
        Matrix matrix = new Matrix();
        matrix.setRotate(exifOrientationToDegrees(orientation));
        
        // Filtering smooths the rotated pixels. The source is recycled only when a new bitmap was
        // made, because createBitmap can return the source itself.
        newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (bitmap != newBitmap) {
            bitmap.recycle();
            bitmap = newBitmap;
        }
        return bitmap;
    }
    
    private Bitmap cropToSquare(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        if (width != height) {

            int offsetx = 0;
            int offsety = 0;
            // The square's side is the shorter edge. For example, a 600x800 portrait gives a
            // 600x600 square with offsety -100 and a destination rect of (0,-100,600,700), so the
            // top and bottom 100 rows fall outside.
            int newHeight = Math.min(height, width);
            int newWidth = newHeight;

            // negative offsets shift the source so its center lands in the square
            if(height > width) {
                offsety = ( width - height ) / 2;
            } else {
                offsetx = ( height - width ) / 2;
            }

            // ARGB_4444 stores each pixel in 16 bits, half the memory of ARGB_8888, at the cost of
            // colour depth.
            Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_4444);

            Canvas canvas = new Canvas(newBitmap);
            Rect srcRect = new Rect(0, 0, width, height);
            Rect dstRect = new Rect(srcRect);
            dstRect.offset(offsetx, offsety);
            // White fills the square first, so transparent source pixels end up white.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
            return newBitmap;
        }
        return bitmap;
    }

    /**
     * Takes the display name from the content provider and forces a .jpg extension: photo.png
     * becomes photo.jpg, and a name with no dot, such as photo, gets a dot added and then becomes
     * photo.jpg. A null URI, activity or cursor, a missing column or an empty result gives an
     * empty string.
     */
    private String getJpgFileName(Uri uri) {
        if (uri == null || activity == null) {
            return "";
        }
        Cursor cursor = activity.getApplicationContext().getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return "";
        }
        int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
        String outputFileName = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
        cursor.close();
        if (outputFileName == null) {
            return "";
        }
        // The check is case-sensitive, so IMG.JPG becomes IMG.jpg.
        if (!outputFileName.endsWith(".jpg")) {
            if (outputFileName.lastIndexOf('.') == -1) {
                outputFileName += ".";
            }
            outputFileName = outputFileName.substring(0, outputFileName.lastIndexOf('.'));
            outputFileName += ".jpg";
        }
        return outputFileName;
    }

    /**
     * Receives either a chosen image or one of the ERROR_CODE values.
     */
    static abstract class ImagePickerCallback {
        public abstract void onImageChosen(String fileName, Bitmap bitmap);
        public abstract void onError(int errorCode);
    }

    /**
     * Implemented in native code; it is called only through runWhenCppLoaded.
     */
    @Keep
    private static native void nativePassChosenImageToQt(String fileName, Bitmap bitmap);
}
