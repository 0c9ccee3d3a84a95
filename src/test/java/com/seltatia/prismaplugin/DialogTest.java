/*
 * Robolectric tests of Main's dialogs. Each test starts the activity with Unity.start, opens a
 * dialog through Main with the unity field as its callback, drives the newest AlertDialog through
 * its shadow, and checks the code and data that reached the callback. click and cancel idle the
 * main looper after acting, so work that the dialog queued on the main thread has run before the
 * assertions read the result.
 */
package com.seltatia.prismaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    /**
     * Collects callbacks: code and data hold the last reported result, and code is an Integer that
     * the video test sets back to null.
     */
    private final Unity unity = new Unity();

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void cancel() {
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The same Alert call answers positive with CODE_OK, negative with CODE_DENY and a cancel with
     * CODE_DISMISS; each assert reads only the latest report.
     */
    @Test
    public void alertReportsOkDenyAndDismiss() {
        Unity.start();
        Main.Alert("Delete?", "Yes", "No", unity);
        assertEquals("Delete?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Main.CODE_OK, (int) unity.code);

        Main.Alert("Delete?", "Yes", "No", unity);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Main.CODE_DENY, (int) unity.code);

        Main.Alert("Delete?", "Yes", "No", unity);
        cancel();
        assertEquals(Main.CODE_DISMISS, (int) unity.code);
    }

    @Test
    public void privacyConsentShowsHtmlWithLineBreaksAndLinksAndAGrayNegativeButton() {
        Unity.start();
        Main.AlertPrivacyConsent("Privacy", "Read <a href=\"https://example.com/p\">this</a>\nfirst", "Agree", "Later", unity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Privacy", shadowOf(dialog).getTitle().toString());

        TextView message = dialog.findViewById(android.R.id.message);
        // The anchor tag is stripped from the shown text, while the newline survives as a line
        // break.
        assertEquals("Read this\nfirst", message.getText().toString());
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        assertEquals("https://example.com/p", links[0].getURL());
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        // 0xFF808080 is an opaque mid gray, the text colour of the negative button.
        assertEquals(0xFF808080, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getCurrentTextColor());

        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Main.CODE_DENY, (int) unity.code);
    }

    @Test
    public void promptReturnsTheTypedText() {
        Unity.start();
        // The first text is the input's starting value, and the second fills promptInfo.
        Main.Prompt("untitled", "Name your project", "OK", "Cancel", unity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.promptInput);
        assertEquals("untitled", input.getText().toString());
        assertEquals("Name your project", ((TextView) dialog.findViewById(R.id.promptInfo)).getText().toString());

        input.setText("Sunset");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Main.CODE_OK, (int) unity.code);
        assertEquals("Sunset", unity.data);
    }

    @Test
    public void listPickerReturnsTheTappedIndexOrDismiss() {
        Unity.start();
        Main.PickListItem(0, new String[] {"Low", "High"}, unity);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Main.CODE_OK, (int) unity.code);
        // The tapped index comes back as text, so tapping the second row gives "1".
        assertEquals("1", unity.data);

        Main.PickListItem(0, new String[] {"Low", "High"}, unity);
        cancel();
        assertEquals(Main.CODE_DISMISS, (int) unity.code);
    }

    /**
     * Rows are labelled with the font file's name minus its extension and drawn in that file's
     * typeface. Tapping a row returns the path, the negative button denies, and the neutral button
     * starts ResultActivity as a file picker into dstDir.
     */
    @Test
    public void fontPickerNamesRowsByFileInTheirTypefaceAndReturnsThePath() throws Exception {
        UnityPlayerActivityStatusBar activity = Unity.start();
        File font = new File(activity.getCacheDir(), "Lobster.ttf");
        // One byte is enough, since the assertions only look at the name the typeface was built
        // from, not at any glyph.
        Files.write(font.toPath(), new byte[] {0});
        File dstDir = activity.getFilesDir();
        Main.PickFont(new String[] {font.getPath()}, dstDir.getPath(), "More fonts", "Cancel", unity);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView row = (TextView) dialog.getListView().getAdapter().getView(0, null, new FrameLayout(activity));
        assertEquals("Lobster", row.getText().toString());
        assertEquals("Lobster.ttf", shadowOf(row.getTypeface()).getFontDescription().getFamilyName());
        shadowOf(dialog).clickOnItem(0);
        assertEquals(Main.CODE_OK, (int) unity.code);
        assertEquals(font.getPath(), unity.data);

        Main.PickFont(new String[] {font.getPath()}, dstDir.getPath(), "More fonts", "Cancel", unity);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Main.CODE_DENY, (int) unity.code);

        Main.PickFont(new String[] {font.getPath()}, dstDir.getPath(), "More fonts", "Cancel", unity);
        click(DialogInterface.BUTTON_NEUTRAL);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(Main.FILE_PICKER, picker.getIntExtra("action", 0));
        assertEquals(dstDir.getPath(), picker.getStringExtra("dstDir"));
        // Main keeps the callback in _callback, so the picker's later result reaches the same
        // unity object.
        assertEquals(unity, Main._callback);
    }

    /**
     * Button mapping for the video dialog: positive denies, negative opens a share chooser without
     * reporting, and neutral saves to the gallery.
     */
    @Test
    public void videoDialogPlaysTheFileAndMapsItsButtons() {
        UnityPlayerActivityStatusBar activity = Unity.start();
        String path = new File(activity.getExternalFilesDir(null), "clip.mp4").getPath();
        Main.OpenVideo(path, "Close", "Share", "Save", "Look", unity);
        VideoView video = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.videoView);
        assertEquals(Uri.fromFile(new File(path)).toString(), shadowOf(video).getVideoURIString());
        // START is the shadow's state after playback was started, so the dialog plays the clip as
        // soon as it opens.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Main.CODE_DENY, (int) unity.code);

        // Cleared so that the null check after the share click proves that the click reported
        // nothing by itself.
        unity.code = null;
        Main.OpenVideo(path, "Close", "Share", "Save", "Look", unity);
        click(DialogInterface.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNull(unity.code);
        // Reports through the stored _callback the way the later share step would, which shows
        // that it still points at unity.
        Main.PerformCallback(Main._callback, Main.CODE_SHARED, "com.example.chat");
        assertEquals(Main.CODE_SHARED, (int) unity.code);
        assertEquals("com.example.chat", unity.data);

        Main.OpenVideo(path, "Close", "Share", "Save", "Look", unity);
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Main.CODE_SAVED_TO_GALLERY, (int) unity.code);
    }
}
