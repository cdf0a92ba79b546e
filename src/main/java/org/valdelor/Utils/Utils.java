package org.valdelor.Utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Image file helpers: EXIF date and position, scaled and upright loading, deletion, and the state
 * of external storage; and a toast for background tasks.
 */
public class Utils {

    private static final String EXIF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";

    /**
     * The date the picture was taken, from its EXIF data, or null when the file has none.
     */
    public static Date getExifDate(File file) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (date == null) {
                date = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
            if (date != null) {
                return new SimpleDateFormat(EXIF_DATE_FORMAT, Locale.US).parse(date);
            }
        } catch (Exception e) {
            Log.e("ValdeLor", e.toString());
        }
        return null;
    }

    /**
     * The position the picture was taken at, from its EXIF data, as {latitude, longitude}, or null
     * when the file has none.
     */
    public static float[] getExifGeo(File file) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                return latLong;
            }
        } catch (Exception e) {
            Log.e("ValdeLor", e.toString());
        }
        return null;
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Loads a picture with its longest side at most maxSize pixels, turned upright as its EXIF
     * orientation says. Returns null when the file cannot be decoded.
     */
    public static Bitmap loadBitmapRotated(String path, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            // Decode at the largest power-of-two reduction that still keeps maxSize pixels.
            int sampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                return null;
            }

            Matrix matrix = new Matrix();
            float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            matrix.postScale(scale, scale);
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                default:
                    break;
            }
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        } catch (Exception e) {
            Log.e("ValdeLor", e.toString());
        }
        return null;
    }

    /**
     * Deletes an observation's picture and tells the media scanner it is gone. A null file (already
     * missing) is ignored.
     */
    public static void deletePicture(Context context, File file) {
        if (file != null && file.delete()) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }

    /**
     * Shows a long toast from any thread: a toast needs the main thread.
     */
    public static void showToastOnMainThread(final Context context, final int message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), context.getString(message), Toast.LENGTH_LONG).show();
            }
        });
    }
}
