package com.seltatia.prismaplugin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Takes the file of an intent that opens (VIEW) or shares (SEND) it with the app, copies it into
 * the external cache folder and leaves its path in Main.importPath for GetImport.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        importFile(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        importFile(intent);
    }

    private void importFile(Intent intent) {
        Uri uri = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
            uri = intent.getData();
        else if (Intent.ACTION_SEND.equals(intent.getAction()))
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (uri == null)
            return;

        try {
            Main.importPath = MediaHelper.CopyToDir(this, uri, getExternalCacheDir().getAbsolutePath()).getAbsolutePath();
            Log.d("unity", "Imported " + Main.importPath);
        } catch (Exception e) {
            Log.e("unity", "Import failed", e);
        }
    }
}
