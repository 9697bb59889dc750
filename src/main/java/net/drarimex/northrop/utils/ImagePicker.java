package net.drarimex.northrop.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks an image for the e-mail page's file inputs: from the gallery or a camera capture. Files
 * live in the cache dir's "images" folder, shared with the camera app through the FileProvider
 * at <package>.fileprovider.
 */
public class ImagePicker {

    /**
     * Where the camera writes its capture. It stays empty (length 0) until a capture is made.
     */
    public static File photoFile = new File("");

    private static File imagesDir(Activity activity) {
        File dir = new File(activity.getCacheDir(), "images");
        dir.mkdirs();
        return dir;
    }

    /**
     * A chooser for an image from the gallery and, with withCamera, from a camera capture into a
     * new empty photoFile.
     */
    public static Intent createFilePicker(Activity activity, boolean withCamera) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("image/*");
        Intent chooser = Intent.createChooser(pick, null);

        photoFile = new File("");
        if (withCamera) {
            try {
                photoFile = File.createTempFile("capture_", ".jpg", imagesDir(activity));
                Uri output = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider", photoFile);
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, output);
                camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return chooser;
    }

    /**
     * The image picked from the gallery, or null when the pick was cancelled or unreadable.
     */
    public static Bitmap getImageFromResult(Activity activity, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData())) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the bitmap as a JPEG into a new file and returns it. A null bitmap leaves the file
     * unwritten.
     */
    public static File saveImage(Bitmap bitmap, Activity activity) {
        File file = new File(imagesDir(activity), "upload_" + System.currentTimeMillis() + ".jpg");
        if (bitmap != null) {
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * The camera capture in photoFile. With deleteAfterRead the capture file is removed, so
     * photoFile reads as empty again.
     */
    public static Bitmap getImageFromUri(Activity activity, boolean deleteAfterRead) {
        Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getPath());
        if (deleteAfterRead) photoFile.delete();
        return bitmap;
    }
}
