/*
 * Robolectric tests of Main's static helpers, each run against the activity that Unity.start
 * registers as Main.activity. Each test calls a helper and reads the effect back from the window,
 * the file system, a shadowed system service or a properties file.
 */
package com.seltatia.prismaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * The decor view's background must be a BitmapDrawable; its top-left pixel is read as the fill
     * colour.
     */
    private static int backgroundPixel(UnityPlayerActivityStatusBar activity) {
        Bitmap bitmap = ((BitmapDrawable) activity.getWindow().getDecorView().getBackground()).getBitmap();
        return bitmap.getPixel(0, 0);
    }

    @Test
    public void launcherStartsTheActivityWithABlackBackgroundAndHandsItToMain() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(UnityPlayerActivityStatusBar.class.getName(), launch.getComponent().getClassName());

        UnityPlayerActivityStatusBar activity = Unity.start();
        assertSame(activity, Main.activity);
        // 0xFF000000 is opaque black, the background at launch.
        assertEquals(0xFF000000, backgroundPixel(activity));
    }

    @Test
    public void setWindowColorColoursTheBarsAndBackgroundAndIgnoresNull() {
        UnityPlayerActivityStatusBar activity = Unity.start();
        // "#336699" comes back as 0xFF336699, with the alpha byte filled in as opaque, on both
        // bars and on the background.
        Main.SetWindowColor("#336699");
        assertEquals(0xFF336699, activity.getWindow().getStatusBarColor());
        assertEquals(0xFF336699, activity.getWindow().getNavigationBarColor());
        assertEquals(0xFF336699, backgroundPixel(activity));

        // A null colour is ignored, so the earlier colour stays.
        Main.SetWindowColor(null);
        assertEquals(0xFF336699, backgroundPixel(activity));
    }

    @Test
    public void keyboardHeightIsZeroWithNoKeyboard() {
        Unity.start();
        assertEquals(0, Main.GetKeyboardHeight());
    }

    @Test
    public void storageFoldersAreTheExternalCacheAndFilesFolders() {
        UnityPlayerActivityStatusBar activity = Unity.start();
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), Main.GetExternalCacheDir());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), Main.GetExternalStorageDirectory());
        // The cache and files folders must differ, and the files folder must already exist.
        assertNotEquals(Main.GetExternalCacheDir(), Main.GetExternalStorageDirectory());
        assertTrue(new File(Main.GetExternalStorageDirectory()).isDirectory());
    }

    @Test
    public void toastShowsTheMessage() {
        Unity.start();
        Main.Toast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeInstallCheckPassesOnlyForTheStore() {
        UnityPlayerActivityStatusBar activity = Unity.start();
        // With no installer recorded, or with any installer other than com.android.vending, the
        // check fails.
        assertFalse(Main.VerifyInstalledFromGooglePlay());

        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.example.other");
        assertFalse(Main.VerifyInstalledFromGooglePlay());

        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        assertTrue(Main.VerifyInstalledFromGooglePlay());
    }

    @Test
    public void vibrateVibratesForTheGivenTime() {
        UnityPlayerActivityStatusBar activity = Unity.start();
        Main.Vibrate(250);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void rollingLogcatHoldsWhatThePlugInLogged() throws Exception {
        Unity.start();
        // The log is written asynchronously, so the loop polls it up to 100 times at 50 ms, about
        // 5 seconds, until the toast's entry shows up.
        Main.StartRecording();
        File log = new File(Main.GetExternalStorageDirectory(), "rolling_logcat.log");
        Main.Toast("marker-for-the-log");
        String text = "";
        for (int i = 0; i < 100 && !text.contains("Native: Toast"); i++) {
            Thread.sleep(50);
            text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
        }
        // The line has logcat's brief form: the Toast helper logs at debug level under tag unity
        // with the text "Native: Toast".
        assertTrue(text.contains("D/unity: Native: Toast"));
    }

    @Test
    public void miUiIsReadFromTheSystemProperty() throws Exception {
        Unity.start();
        // GETPROP_FILE names the properties file that this test rewrites, and getSystemProperty is
        // expected to return the value written there, here "V14".
        Path properties = Paths.get(System.getenv("GETPROP_FILE"));
        Files.write(properties, "ro.product.brand=Xiaomi\nro.miui.ui.version.name=V14\n".getBytes());
        assertEquals("V14", Main.getSystemProperty("ro.miui.ui.version.name"));
        assertTrue(Main.isMiUi());

        // With only a brand line and no MIUI version key, isMiUi is false.
        Files.write(properties, "ro.product.brand=Pixel\n".getBytes());
        assertFalse(Main.isMiUi());
    }
}
