/*
 * Drives each ResultActivity request end to end: a Main call starts an intent, started builds the
 * ResultActivity from it, and answer plays the system screen's reply. Files reach the activity as
 * FileProvider content URIs. Gallery saves land in output streams registered on the shadow content
 * resolver, so each test can compare the written bytes with BYTES and read the code and data left
 * in unity.
 */
package com.seltatia.prismaplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    /**
     * The three bytes written into every source file, so that each copy can be compared against
     * them.
     */
    private static final byte[] BYTES = {4, 5, 6};
    private final Unity unity = new Unity();

    /** Starts the ResultActivity that Main asked for, as Android would. */
    private static ResultActivity started(Activity activity) {
        // Consumes the next intent the activity started, so it must follow the Main call that
        // started it.
        return Robolectric.buildActivity(ResultActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** Answers the system screen that the ResultActivity opened, and returns that screen's intent. */
    private static Intent answer(ResultActivity result, int resultCode, Uri uri) {
        Intent request = shadowOf(result).getNextStartedActivity();
        // A null uri makes a reply with no data, which ResultActivity treats as a dismissal; the
        // request is returned so that its action and type can be checked.
        shadowOf(result).receiveResult(request, resultCode, new Intent().setData(uri));
        return request;
    }

    private static File file(Activity activity, String name) throws Exception {
        File file = new File(activity.getExternalCacheDir(), name);
        Files.write(file.toPath(), BYTES);
        return file;
    }

    private static Uri contentUri(Activity activity, File file) {
        // Uses Main.FileProviderAuthority, so the URI resolves through the app's own FileProvider.
        return FileProvider.getUriForFile(activity, Main.FileProviderAuthority, file);
    }

    /** Stands in for the device's media provider: returns what the next insert into collection gets. */
    private static ByteArrayOutputStream mediaStore(Activity activity, Uri collection) {
        // Must run before the save, because the stream only catches writes to the first row
        // inserted into the collection.
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Robolectric's insert counts up from the id set here and returns collection/1 next.
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.withAppendedPath(collection, "1"), out);
        return out;
    }

    private static ContentValues lastInsert(Activity activity) {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The content values of the latest insert, the one the save just made.
        return resolver.getInsertStatements().get(resolver.getInsertStatements().size() - 1).getContentValues();
    }

    @Test
    public void saveVideoToGalleryWritesTheVideoIntoMovies() throws Exception {
        UnityPlayerActivityStatusBar activity = Unity.start();
        ByteArrayOutputStream gallery = mediaStore(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // The .mp4 name gives video/mp4, which sends the file to the video collection under
        // Movies.
        Main.SaveVideToGallery(file(activity, "clip.mp4").getPath(), unity);
        assertArrayEquals(BYTES, gallery.toByteArray());
        ContentValues values = lastInsert(activity);
        assertEquals("clip.mp4", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("video/mp4", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // RELATIVE_PATH is only set from Android 10 on, so this check needs a test SDK of at least
        // that level.
        assertEquals(Environment.DIRECTORY_MOVIES, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(Main.CODE_SAVED_TO_GALLERY, (int) unity.code);
    }

    @Test
    public void shareSheetEntrySavesTheImageIntoPictures() throws Exception {
        UnityPlayerActivityStatusBar activity = Unity.start();
        ByteArrayOutputStream gallery = mediaStore(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Main.Share(file(activity, "art.png").getPath(), "image/png", "Look", "Save", "", unity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser's first initial intent targets ResultActivity; building it runs onCreate,
        // which saves the image straight away and reports.
        Intent entry = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, entry).setup().get();
        assertArrayEquals(BYTES, gallery.toByteArray());
        assertEquals("image/png", lastInsert(activity).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(Environment.DIRECTORY_PICTURES, lastInsert(activity).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(Main.CODE_SAVED_TO_GALLERY, (int) unity.code);
        // report finished the activity after running the callback.
        assertTrue(result.isFinishing());
    }

    @Test
    public void saveToFilesCopiesIntoTheDocumentTheUserCreates() throws Exception {
        UnityPlayerActivityStatusBar activity = Unity.start();
        // ResultActivity writes to this file through its content URI, just as it would into a
        // document the user created.
        File document = new File(activity.getExternalFilesDir(null), "chosen.zip");
        Main.SaveToShared(file(activity, "project.zip").getPath(), unity);
        Intent request = answer(started(activity), Activity.RESULT_OK, contentUri(activity, document));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("project.zip", request.getStringExtra(Intent.EXTRA_TITLE));
        // The type is derived from the source's .zip extension, and the title is the source's
        // name.
        assertEquals("application/zip", request.getType());
        assertArrayEquals(BYTES, Files.readAllBytes(document.toPath()));
        assertEquals(Main.CODE_SAVED_TO_FILES, (int) unity.code);

        Main.SaveToShared(file(activity, "project.zip").getPath(), unity);
        // A cancelled create screen with no URI reports a dismissal.
        answer(started(activity), Activity.RESULT_CANCELED, null);
        assertEquals(Main.CODE_DISMISS, (int) unity.code);
    }

    @Test
    public void filePickerCopiesTheChosenFileIntoDstDir() throws Exception {
        UnityPlayerActivityStatusBar activity = Unity.start();
        File dstDir = activity.getFilesDir();
        Main.PickFile("application/pdf", dstDir.getPath(), unity);
        Intent request = answer(started(activity), Activity.RESULT_OK, contentUri(activity, file(activity, "guide.pdf")));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("application/pdf", request.getType());
        assertEquals(Main.CODE_OK, (int) unity.code);
        // The copy takes the content's display name, guide.pdf, inside dstDir, and its path is the
        // reported data.
        assertEquals(new File(dstDir, "guide.pdf").getPath(), unity.data);
        assertArrayEquals(BYTES, Files.readAllBytes(new File(unity.data).toPath()));

        Main.PickFile("application/pdf", dstDir.getPath(), unity);
        answer(started(activity), Activity.RESULT_CANCELED, null);
        assertEquals(Main.CODE_DISMISS, (int) unity.code);
    }

    @Test
    public void mediaPickersUseThePhotoPickerOrTheMediaStore() throws Exception {
        UnityPlayerActivityStatusBar activity = Unity.start();
        File dstDir = activity.getFilesDir();
        Main.PickMedia("image/*", dstDir.getPath(), unity);
        Intent request = answer(started(activity), Activity.RESULT_OK, contentUri(activity, file(activity, "cat.jpg")));
        // The photo picker action shows that the test SDK is at least Android 13.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.getAction());
        assertEquals("image/*", request.getType());
        assertEquals(Main.CODE_OK, (int) unity.code);
        assertArrayEquals(BYTES, Files.readAllBytes(new File(dstDir, "cat.jpg").toPath()));

        Main.PickMediaExternal("video/*", dstDir.getPath(), unity);
        // Only the request is checked: ACTION_PICK on the video collection, chosen because the
        // filter starts with video.
        request = shadowOf(started(activity)).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, request.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, request.getData());
        assertEquals("video/*", request.getType());
    }

    @Test
    public void webViewReportsFormDataOrItsDismissal() throws Exception {
        Unity.start();
        Main.OpenWebView("https://example.com/form", "Form", unity);
        // OpenWebView starts from Main.activity, so the next started intent is read from there.
        ResultActivity result = started(Main.activity);
        WebView webView = (WebView) shadowOf(result).getContentView();
        assertEquals("https://example.com/form", shadowOf(webView).getLastLoadedUrl());
        ((ResultActivity.FormDataInterface) shadowOf(webView).getJavascriptInterface("Android")).sendFormData("{\"mail\":\"a@b.c\"}");
        assertEquals(Main.CODE_WEB_DISMISS_FORM_DATA, (int) unity.code);
        assertEquals("{\"mail\":\"a@b.c\"}", unity.data);
        assertTrue(result.isFinishing());

        Main.OpenWebView("https://example.com/form", "Form", unity);
        result = started(Main.activity);
        // Back reports CODE_WEB_DISMISS with empty data and finishes.
        result.onBackPressed();
        assertEquals(Main.CODE_WEB_DISMISS, (int) unity.code);
        assertTrue(result.isFinishing());
    }
}
