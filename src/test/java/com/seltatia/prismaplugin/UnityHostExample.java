package com.seltatia.prismaplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's part, and no more: starts the plug-in the way the game does and prints what comes
 * back. Run by name (see README); the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // Android's launcher starts the app's launcher activity; Unity hands it to Main.
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        UnityPlayerActivityStatusBar activity =
                Robolectric.buildActivity(UnityPlayerActivityStatusBar.class, launch).setup().get();
        Main.SetActivity(activity);
        System.out.println("Started " + launch.getComponent().getClassName());

        Main.SetWindowColor("#1E88E5");
        System.out.printf("SetWindowColor: status bar #%08X, navigation bar #%08X%n",
                activity.getWindow().getStatusBarColor(), activity.getWindow().getNavigationBarColor());

        Main.Toast("Hello from Unity");
        System.out.println("Toast shows: " + ShadowToast.getTextOfLatestToast());
        System.out.println("GetExternalCacheDir: " + Main.GetExternalCacheDir());

        Main.Alert("Save your project?", "OK", "Cancel",
                (code, data) -> System.out.println("Callback.OnCallback(" + code + ", \"" + data + "\")"
                        + (code == Main.CODE_OK ? " = CODE_OK" : "")));
        System.out.println("Alert shows: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The player taps OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
