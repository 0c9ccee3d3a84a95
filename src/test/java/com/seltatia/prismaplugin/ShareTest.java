/*
 * Checks Main's sharing calls under Robolectric. Each test starts the launcher activity through
 * Unity.start, fakes installed apps with the shadow package manager, calls a Main share method and
 * reads back the intent it started from the shadow activity. The unity field records the last
 * callback, so assertions on its code and data check what Main reports after a chooser pick or a
 * dialog tap. getNextStartedActivity removes intents in start order, so each share call must be
 * followed by exactly one read.
 */
package com.seltatia.prismaplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * JUnit makes a new test instance per method, so code stays null until Main calls back within
     * that test.
     */
    private final Unity unity = new Unity();

    /** Installs an app that takes ACTION_SEND of images. */
    private static void installSharingApp(UnityPlayerActivityStatusBar activity, String packageName, String label) {
        // The label set here is what ShareCustom later shows as the item text, for example "Chat".
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Send");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, IntentFilter.create(Intent.ACTION_SEND, "image/*"));
    }

    /** Installs an app that views URIs of the scheme. */
    private static void installViewer(UnityPlayerActivityStatusBar activity, String packageName, String scheme) {
        // Only an activity is added, with no PackageInfo, so IsPackageInstalled stays false for
        // viewer packages.
        ComponentName component = new ComponentName(packageName, packageName + ".View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity intents carry CATEGORY_DEFAULT, so the filter must declare it to
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static Intent share(UnityPlayerActivityStatusBar activity, String name, String mimeType, Unity unity) throws Exception {
        File file = new File(activity.getExternalFilesDir(null), name);
        // Three known bytes are written so the content URI Main hands out can be read back and
        // compared.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        Main.Share(file.getPath(), mimeType, "Look", "Save to gallery", "Save to files", unity);
        // The first started intent is the chooser Main built, not the inner send intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent initialIntent(Intent chooser) {
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Main adds either one save entry or none, so only index 0 is read, and null means no
        // entry.
        return initial == null ? null : (Intent) initial[0];
    }

    @Test
    public void shareHandsAReadableUriAndReportsTheChosenApp() throws Exception {
        UnityPlayerActivityStatusBar activity = Unity.start();
        Intent chooser = share(activity, "art.png", "image/png", unity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Main.FileProviderAuthority, uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }

        IntentSender chosen = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Picking the app's own ResultActivity (a save entry) must not be reported, so code stays
        // null.
        chosen.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName(activity.getPackageName(), ResultActivity.class.getName())), null, null);
        // Idling runs the pending delivery from the IntentSender before the callback is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(unity.code);

        // A third-party pick reports CODE_SHARED with the chosen package as data.
        chosen.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.chat", "com.example.chat.Send")), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Main.CODE_SHARED, (int) unity.code);
        assertEquals("com.example.chat", unity.data);
    }

    @Test
    public void shareAddsTheSaveEntryThatMatchesTheMimeType() throws Exception {
        UnityPlayerActivityStatusBar activity = Unity.start();
        // video/mp4 maps to the gallery entry, application/zip to the files entry, and text/plain
        // to none. Labels come from the strings passed in share.
        LabeledIntent gallery = (LabeledIntent) initialIntent(share(activity, "clip.mp4", "video/mp4", unity));
        assertEquals(ResultActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(Main.SAVE_TO_GALLERY, gallery.getIntExtra("action", 0));
        assertEquals("Save to gallery", gallery.getNonLocalizedLabel());
        assertEquals(R.drawable.ic_save_to_gallery, gallery.getIconResource());

        LabeledIntent files = (LabeledIntent) initialIntent(share(activity, "project.zip", "application/zip", unity));
        assertEquals(Main.SAVE_TO_FILES, files.getIntExtra("action", 0));
        assertEquals("Save to files", files.getNonLocalizedLabel());

        assertNull(initialIntent(share(activity, "notes.txt", "text/plain", unity)));
    }

    @Test
    public void shareWithPackageNameSharesToThatAppOrOpensItsStorePage() throws Exception {
        UnityPlayerActivityStatusBar activity = Unity.start();
        installSharingApp(activity, "com.example.chat", "Chat");
        File file = new File(activity.getExternalCacheDir(), "art.png");
        Files.write(file.toPath(), new byte[] {1});
        // IsPackageInstalled is true here only because installSharingApp registered a PackageInfo.
        assertTrue(Main.IsPackageInstalled("com.example.chat"));
        Main.ShareWithPackageName("com.example.chat", file.getPath(), "image/png");
        // ShareWithPackageName still wraps its send intent in a chooser, which is read through
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.chat", send.getPackage());
        assertEquals(Main.FileProviderAuthority, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // With no store app the market: URI finds no activity and the web page opens.
        shadowOf(activity.getApplication()).checkActivities(true);
        // The https viewer gives the web fallback something to resolve to; without it the fallback
        // start would also fail.
        installViewer(activity, "com.example.browser", "https");
        assertFalse(Main.IsPackageInstalled("com.example.missing"));
        Main.ShareWithPackageName("com.example.missing", file.getPath(), "image/png");
        assertEquals("https://play.google.com/store/apps/details?id=com.example.missing",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Once an app handles market:, the store URI is started instead of the web page.
        installViewer(activity, "com.android.vending", "market");
        Main.ShareWithPackageName("com.example.missing", file.getPath(), "image/png");
        assertEquals("market://details?id=com.example.missing", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareCustomListsOtherImageAppsAndReportsTheTappedOne() {
        UnityPlayerActivityStatusBar activity = Unity.start();
        installSharingApp(activity, "com.example.chat", "Chat");
        installSharingApp(activity, "com.example.mail", "Mail");
        ComponentName own = new ComponentName(activity.getPackageName(), UnityPlayerActivityStatusBar.class.getName());
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(own, IntentFilter.create(Intent.ACTION_SEND, "image/*"));

        Main.ShareCustom("art.png", unity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ShareCustomActivity custom = Robolectric.buildActivity(ShareCustomActivity.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"Chat", "Mail"}, shadowOf(dialog).getItems());
        // Item 1 is "Mail"; the tap reports its package and finishes the activity.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(Main.CODE_SHARED, (int) unity.code);
        assertEquals("com.example.mail", unity.data);
        assertTrue(custom.isFinishing());

        Main.ShareCustom("art.png", unity);
        // A fresh ShareCustomActivity is built from the next started intent, because the first one
        // has finished.
        Robolectric.buildActivity(ShareCustomActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Cancelling delivers CODE_DISMISS only after the main looper runs the cancel listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Main.CODE_DISMISS, (int) unity.code);
    }
}
