package com.seltatia.prismaplugin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies files into the shared media store, and files behind content URIs into app folders.
 */
public class MediaHelper {

    public static void SaveVideoToGallery(Context context, String path) {
        SaveToGallery(context, path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES);
    }

    public static void SaveImageToGallery(Context context, String path) {
        SaveToGallery(context, path, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES);
    }

    /**
     * Failures are only logged, since the callers report their result code either way.
     */
    private static void SaveToGallery(Context context, String path, Uri collection, String folder) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, GetMimeType(path));
        // Below Android 10 the media store picks the folder itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);

        ContentResolver resolver = context.getContentResolver();
        try (OutputStream out = resolver.openOutputStream(resolver.insert(collection, values))) {
            Files.copy(file.toPath(), out);
        } catch (Exception e) {
            Log.e("unity", "Saving to gallery failed: " + path, e);
        }
    }

    /**
     * The MIME type of the file's extension, or application/octet-stream for an unknown one.
     */
    public static String GetMimeType(String path) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                path.substring(path.lastIndexOf('.') + 1).toLowerCase());
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /**
     * Copies the file behind uri into dstDir under its display name, and returns the copy.
     */
    public static File CopyToDir(Context context, Uri uri, String dstDir) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        String name = uri.getLastPathSegment();
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                name = cursor.getString(0);
        }

        File dst = new File(dstDir, name);
        try (InputStream in = resolver.openInputStream(uri)) {
            Files.copy(in, dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return dst;
    }
}
