/*
 * Main starts this activity with an action code plus the extras that code needs: filter,
 * srcFilePath, dstDir or url. The pickers and the save to files open a system screen whose answer
 * comes back in onActivityResult. The gallery save finishes inside onCreate, and the web view
 * stays up until its page sends form data or back is pressed. The action field carries the request
 * over to onActivityResult.
 */
package com.seltatia.prismaplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Runs one request of Main, chosen by the "action" extra: a picker, a save or a web view. Each
 * result goes to Main._callback, then the activity finishes.
 */
public class ResultActivity extends Activity {
    /**
     * Kept from onCreate because onActivityResult needs it to tell a save to files from a pick; it
     * is also the request code of the screens started below.
     */
    private int action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        action = intent.getIntExtra("action", 0);
        String filter = intent.getStringExtra("filter");
        String srcFilePath = intent.getStringExtra("srcFilePath");

        switch (action) {
            case Main.FILE_PICKER:
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType(filter), action);
                break;
            case Main.MEDIA_PICKER:
                // The photo picker came with Android 13; before it the system's content picker serves.
                startActivityForResult(new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? MediaStore.ACTION_PICK_IMAGES : Intent.ACTION_GET_CONTENT).setType(filter), action);
                break;
            case Main.MEDIA_PICKER_EXTERNAL:
                startActivityForResult(new Intent(Intent.ACTION_PICK).setDataAndType(filter.startsWith("video")
                        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filter), action);
                break;
            case Main.SAVE_TO_FILES:
                // The type comes from srcFilePath's extension and the title proposes its file
                // name, so "project.zip" asks for an application/zip document called project.zip.
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(MediaHelper.GetMimeType(srcFilePath))
                        .putExtra(Intent.EXTRA_TITLE, new File(srcFilePath).getName()), action);
                break;
            case Main.SAVE_TO_GALLERY:
                if (MediaHelper.GetMimeType(srcFilePath).startsWith("video/"))
                    MediaHelper.SaveVideoToGallery(this, srcFilePath);
                else
                    MediaHelper.SaveImageToGallery(this, srcFilePath);
                // Reported as soon as the save call returns, whether or not the copy went through.
                report(Main.CODE_SAVED_TO_GALLERY, "");
                break;
            case Main.WEB_VIEW:
                WebView webView = new WebView(this);
                webView.getSettings().setJavaScriptEnabled(true);
                // The page hands its form data over with Android.sendFormData(data).
                webView.addJavascriptInterface(new FormDataInterface(), "Android");
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl(intent.getStringExtra("url"));
                setContentView(webView);
                break;
        }
    }

    /**
     * Methods of this bridge run on a WebView thread, not the UI thread, so the report and the
     * finish are posted to the UI thread.
     */
    public class FormDataInterface {
        @JavascriptInterface
        public void sendFormData(String data) {
            runOnUiThread(() -> report(Main.CODE_WEB_DISMISS_FORM_DATA, data));
        }
    }

    @Override
    public void onBackPressed() {
        // Reports a web view dismissal whatever the action is, and finishes through report instead
        // of calling super.
        report(Main.CODE_WEB_DISMISS, "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen, or an answer that carries no URI, counts as a dismissal.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            report(Main.CODE_DISMISS, "");
            return;
        }

        try {
            // Saving to files writes srcFilePath's bytes into the document the user just created;
            // every other action copies the chosen content into dstDir under its display name and
            // reports the copy's absolute path.
            if (action == Main.SAVE_TO_FILES) {
                try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                    Files.copy(new File(getIntent().getStringExtra("srcFilePath")).toPath(), out);
                }
                report(Main.CODE_SAVED_TO_FILES, "");
            } else {
                File copy = MediaHelper.CopyToDir(this, data.getData(), getIntent().getStringExtra("dstDir"));
                report(Main.CODE_OK, copy.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e("unity", "Copying the chosen file failed", e);
            report(Main.CODE_DENY, "");
        }
    }

    private void report(int code, String data) {
        Main.PerformCallback(Main._callback, code, data);
        finish();
    }
}
