/*
 * Checks that a file sent with SEND or opened with VIEW is copied into the external cache and
 * handed out once by Main.GetImport. Both intents resolve to UnityPlayerActivityStatusBar. The
 * first launches it through Unity.launch, and later ones arrive through the controller's
 * newIntent.
 */
package com.seltatia.prismaplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * Writes the bytes into app storage and returns a FileProvider content URI for them, so the
     * import has to read through the content resolver.
     */
    private static Uri otherAppsFile(Context context, String name, byte[] bytes) throws Exception {
        File file = new File(context.getExternalFilesDir(null), name);
        Files.write(file.toPath(), bytes);
        return FileProvider.getUriForFile(context, Main.FileProviderAuthority, file);
    }

    @Test
    public void sharedAndOpenedFilesAreCopiedForGetImportOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, otherAppsFile(app, "shared.png", new byte[] {7, 8}));
        assertEquals(UnityPlayerActivityStatusBar.class.getName(),
                app.getPackageManager().resolveActivity(send, 0).activityInfo.name);

        ActivityController<UnityPlayerActivityStatusBar> controller = Unity.launch(send);
        String path = Main.GetImport();
        assertEquals(new File(app.getExternalCacheDir(), "shared.png").getPath(), path);
        assertArrayEquals(new byte[] {7, 8}, Files.readAllBytes(new File(path).toPath()));
        // GetImport clears the path it returns, so a second call gives null.
        assertNull(Main.GetImport());

        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(otherAppsFile(app, "opened.zip", new byte[] {9}), "application/zip");
        assertEquals(UnityPlayerActivityStatusBar.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        controller.newIntent(view);
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(new File(Main.GetImport()).toPath()));

        // A VIEW intent with no data yields no import, and nothing is left over from before.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertNull(Main.GetImport());
    }
}
