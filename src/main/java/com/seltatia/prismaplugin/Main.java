/*
 * Static bridge that a host game activity calls into for Android features: dialogs and pickers,
 * sharing and saving files, media metadata, image downscaling, vibration, window colors, a rolling
 * logcat capture and off-thread audio decoding. Most methods read the static activity field, so
 * SetActivity must run before them. Dialog methods report to the Callback they are given through
 * PerformCallback, using the CODE_ constants as the id. Flows that open ResultActivity,
 * ShareCustomActivity or the share chooser instead store their callback in the public static
 * _callback, so a later such call replaces the earlier one. GetVideoAudioData fills volatile
 * static result fields from a worker thread and sets audioReady after the data fields.
 */
package com.seltatia.prismaplugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;


public class Main {

    /**
     * Result codes sent as the id of Callback.OnCallback by the dialogs here: CODE_DISMISS when a
     * dialog is cancelled (back key or outside touch), CODE_DENY for the negative button, CODE_OK
     * for the positive button or a picked item.
     */
    public static final int CODE_DISMISS = -1;
    public static final int CODE_DENY = 0;
    public static final int CODE_OK = 1;

    /**
     * Save and share outcome codes; CODE_SAVED_TO_GALLERY is the one sent from this class, by the
     * two save-to-gallery paths.
     */
    public static final int CODE_SAVED_TO_GALLERY = 5;
    public static final int CODE_SAVED_TO_FILES = 6;
    public static final int CODE_SHARED = 7;

    public static final int CODE_WEB_DISMISS = 8;
    public static final int CODE_WEB_DISMISS_FORM_DATA = 9;
    /**
     * FILE_PICKER, SAVE_TO_GALLERY, MEDIA_PICKER, MEDIA_PICKER_EXTERNAL, SAVE_TO_FILES and
     * WEB_VIEW are each put into the "action" extra of an intent that opens ResultActivity, and
     * that value selects the flow it runs.
     */
    public static final int FILE_PICKER = 207;
    public static final int SAVE_TO_GALLERY = 23;

    public static final int MEDIA_PICKER = 55;
    public static final int MEDIA_PICKER_EXTERNAL = 56;
    public static final int SAVE_TO_FILES = 43;
    public static final int WEB_VIEW = 26;
    /**
     * Set by SetActivity; the cast there means any Activity that is not
     * UnityPlayerActivityStatusBar fails with ClassCastException.
     */
    static UnityPlayerActivityStatusBar activity;
    /**
     * Callback of the latest flow handed to another component; each of ShareCustom, Share,
     * OpenWebView, PickFile, PickMedia, PickMediaExternal and SaveToShared overwrites it.
     */
    public static Callback _callback;

    /**
     * One-shot value: GetImport clears it after reading, so each non-empty path is handed out
     * once.
     */
    public static String importPath;

    /**
     * Authority passed to FileProvider.getUriForFile; when the provider cannot produce a URI for
     * the file, the share methods fall back to a plain file URI.
     */
    public static String FileProviderAuthority = "com.seltatia.prismaplugin.fileprovider";

    /**
     * Result slots written by the GetVideoAudioData worker: little-endian 32-bit floats with
     * channels interleaved, or an empty array with zero rate and channel count on failure. Nothing
     * in this class sets audioReady back to false, so after one run it stays true.
     */
    public static volatile boolean audioReady = false;
    public static volatile byte[] lastAudioData;
    public volatile static int lastSampleRate;
    public volatile static int lastChannelCount;

    private static boolean isRecording = false;
    private static Process logcatProcess;

    /**
     * Must be called before any method that touches activity; the Activity is kept for the app's
     * lifetime in a static field.
     */
    public static void SetActivity(Activity _activity) {
        Log.d("unity", "Native: Activity set");
        activity = (UnityPlayerActivityStatusBar) _activity;
    }

    /**
     * When the soft keyboard covers the window, the visible display frame's bottom moves up, so
     * root height minus that bottom is the covered strip; for example a 2400 px root with a frame
     * bottom of 1500 gives 900.
     */
    public static int GetKeyboardHeight() {
        Rect r = new Rect();
        View v = activity.getWindow().getDecorView();
        v.getWindowVisibleDisplayFrame(r);
        View rootview = v.getRootView();

        return rootview.getHeight() - r.bottom;
    }

    /**
     * Returns the pending path and clears it, so a second call returns null; a null or empty
     * importPath also yields null.
     */
    public static String GetImport() {
        Log.d("unity", "Native: Get Import");

        if (importPath != null && !importPath.isEmpty()) {
            String _importPath = importPath;
            importPath = null;
            return _importPath;
        }
        
        return null;
    }

    public static String GetExternalCacheDir() {
        Log.d("unity", "Native: Get External Cache");
        return activity.getExternalCacheDir().getAbsolutePath();
    }

    public static String GetExternalStorageDirectory() {
        Log.d("unity", "Native: Get External Storage");
        return activity.getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * id carries one of the CODE_ constants; data carries the payload (typed text, list index,
     * font or file path) and is "" when there is none.
     */
    public interface Callback {
        public void OnCallback(int id, String data);
    }

    /**
     * Single dispatch point for dialog results: a null callback is logged and ignored instead of
     * throwing, so callers may pass null.
     */
    public static void PerformCallback(Callback _callback, int code, String data) {
        if (_callback == null) {
            Log.e("unity", "Callback was null!");
            return;
        }
        _callback.OnCallback(code, data);
    }

    public static void Toast(String message) {
        Log.d("unity", "Native: Toast");
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }


    /**
     * Only stores the callback and opens ShareCustomActivity with no extras; imagePath is not put
     * into the intent.
     */
    public static void ShareCustom(String imagePath, Callback callback) {
        _callback = callback;
        Intent intent = new Intent(activity, ShareCustomActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Builds an ACTION_SEND intent for the file, wraps it in a chooser that reports the chosen
     * target to ShareReceiver, optionally adds a save entry at the top of the chooser, and starts
     * it; any exception is only printed and the callback is not invoked.
     */
    public static void Share(String mediaPath, String mimeType, String intentMessage, String saveToGalleryMessage, String saveToFilesMessage, Callback callback) {
        Log.d("unity", "Native: Share " + mimeType);
        try {
            File file = new File(mediaPath);
            Intent intentShare = new Intent(Intent.ACTION_SEND);
            intentShare.setType(mimeType);
            intentShare.putExtra(Intent.EXTRA_SUBJECT, intentMessage);

            // A content URI from FileProvider is preferred and needs the read grant below; if
            // getUriForFile throws (for example for a path outside the provider's configured
            // roots), a file URI is sent without the grant flag.
            try {
                intentShare.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(
                                activity,
                                FileProviderAuthority,
                                file));

                // setFlags replaces all existing flags rather than adding to them.
                intentShare.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            }
            catch (Exception ex) {
                intentShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }

            Log.d("unity", "Pending Intent Chooser...");

            // The IntentSender sends a broadcast to ShareReceiver when a target is chosen. Request
            // code 1 with FLAG_UPDATE_CURRENT makes every share reuse the same PendingIntent. A
            // mutability flag is required from Android 12 on; it must be mutable, or the
            // chooser's EXTRA_CHOSEN_COMPONENT is dropped.
            Intent chooserIntent = Intent.createChooser(intentShare, null,
                    PendingIntent.getBroadcast(
                            activity,
                            1,
                            new Intent(activity, ShareReceiver.class),
                            PendingIntent.FLAG_MUTABLE |  PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());

            // Stored only after the chooser is built, so an exception earlier leaves the previous
            // _callback in place.
            _callback = callback;

         // Exact MIME matches only: "image/png" and "video/mp4" get a save-to-gallery entry, while
         // a type such as "image/jpeg" gets none. The LabeledIntent gives the entry its label and
         // icon, and the ClipData carries the file URI alongside the path extra.
         if (mimeType.equals("image/png") || mimeType.equals("video/mp4")) {
             Intent saveIntent = new Intent(activity, ResultActivity.class);
             saveIntent.putExtra("srcFilePath", mediaPath);
             saveIntent.putExtra("action", Main.SAVE_TO_GALLERY);
             saveIntent.setClipData(ClipData.newRawUri(null, Uri.fromFile(new File(mediaPath))));

             chooserIntent.putExtra(
                     Intent.EXTRA_INITIAL_INTENTS,
                     new Intent[] {
                             new LabeledIntent(
                                     saveIntent,
                                     activity.getResources().getResourcePackageName(R.drawable.ic_save_to_gallery),
                                     saveToGalleryMessage,
                                     R.drawable.ic_save_to_gallery
                             )
                     }
             );
          }


            // Zip files get a save-to-files entry built the same way; the MIME checks exclude each
            // other, so at most one of these blocks sets EXTRA_INITIAL_INTENTS.
            if (mimeType.equals("application/zip")) {
                Intent saveIntent = new Intent(activity, ResultActivity.class);
                saveIntent.putExtra("srcFilePath", mediaPath);
                saveIntent.putExtra("action", Main.SAVE_TO_FILES);

                chooserIntent.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS,
                        new Intent[] {
                                new LabeledIntent(
                                        saveIntent,
                                        activity.getResources().getResourcePackageName(R.drawable.ic_save_to_gallery),
                                        saveToFilesMessage,
                                        R.drawable.ic_save_to_gallery
                                )
                        }
                );
            }

            activity.startActivity(chooserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downscales an image in place when either side exceeds 4096 px. A bounds-only decode reads
     * the size without loading pixels; inSampleSize then doubles until both sides fit within 5000.
     * For 8000x6000: 1 gives 8000 > 5000, 2 gives 4000x3000, so the file is rewritten at
     * 4000x3000. For 4500x3000 the loop stays at 1 and the method returns true without rewriting.
     * An undecodable file reports -1 sizes and also returns true. A failed decode or any exception
     * returns false.
     */
    public static boolean CompressImageIfTooLarge(String srcFilePath) {
        try {
            File file = new File(srcFilePath);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcFilePath, options);

            // todo limit compression argument
            int maxSize = 5000;

            if (options.outWidth > 4096 || options.outHeight > 4096) {
                int inSampleSize = 1;

                while (options.outWidth / inSampleSize > maxSize || options.outHeight / inSampleSize > maxSize) {
                    inSampleSize *= 2;
                }

                if (inSampleSize == 1)
                    return true;

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = inSampleSize;
                Bitmap small = BitmapFactory.decodeFile(srcFilePath, opts);

                if (small == null)
                    return false;

                Log.d("unity", "compressing " + srcFilePath);
                Bitmap.CompressFormat compressFormat;

                String lowerSrcPath = srcFilePath.toLowerCase();
                // The output format follows the file extension, so the rewritten file keeps a
                // matching type; anything other than .png or .webp is written as JPEG.
                if (lowerSrcPath.endsWith(".png")) {
                    compressFormat = Bitmap.CompressFormat.PNG;
                } else if (lowerSrcPath.endsWith(".webp")) {
                    compressFormat = Bitmap.CompressFormat.WEBP;
                } else {
                    compressFormat = Bitmap.CompressFormat.JPEG;
                }

                // Opening the stream truncates the original file; the downscaled bitmap was
                // decoded before this, and quality 90 applies to JPEG and WEBP while PNG ignores
                // it.
                try (FileOutputStream out = new FileOutputStream(file, false)) {
                    small.compress(compressFormat, 90, out);
                    out.flush();
                }

                small.recycle();
            }

        } catch (Exception e) {
            Log.e("unity", "Error compressing image: ", e);
            return false;
        }

        return true;
    }

    /**
     * One captured logcat line stamped with the time the reader thread received it, not logcat's
     * own timestamp.
     */
    private static class LogEntry {
        final long timestamp;
        final String line;

        LogEntry(long timestamp, String line) {
            this.timestamp = timestamp;
            this.line = line;
        }
    }

    /**
     * Runs the logcat command and starts a thread that keeps the last minute of output in
     * rolling_logcat.log under the external files directory. Each call starts a new process and a
     * new reader thread.
     */
    public static void StartRecording() {
        try {
            File logFile = new File(Main.GetExternalStorageDirectory(), "rolling_logcat.log");
            // Holds at most 10000 lines; when full, the oldest entry is dropped to make room, so a
            // very busy log can hold less than a full minute.
            BlockingQueue<LogEntry> logQueue = new ArrayBlockingQueue<>(10000);

            // Start logcat process. A process from an earlier start is ended first; its reader
            // thread then sees the output close and stops.
            if (logcatProcess != null) logcatProcess.destroy();
            logcatProcess = Runtime.getRuntime().exec("logcat");

            // Set recording flag before the reader thread checks it
            isRecording = true;

            // Reader thread
            new Thread(() -> {
                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(
                            new InputStreamReader(logcatProcess.getInputStream()));

                    String line;
                    // isRecording is checked only between lines, and readLine returning null when
                    // the process output closes also ends the loop.
                    while (isRecording) {
                        line = bufferedReader.readLine();
                        if (line == null) break;

                        long currentTime = System.currentTimeMillis();
                        LogEntry logEntry = new LogEntry(currentTime, line);

                        // offer fails only when the queue is full; poll removes the head, which is
                        // the oldest entry, and the second offer then has room.
                        if (!logQueue.offer(logEntry)) {
                            logQueue.poll();
                            logQueue.offer(logEntry);
                        }

                        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile))) {
                            // Filtering is by arrival time: a line arriving at 100000 ms writes
                            // only entries stamped 40000 or later. Older entries stay in the queue
                            // until capacity pushes them out; they are just not written.
                            long oneMinuteAgo = currentTime - 60000;
                            for (LogEntry entry : logQueue) {
                                if (entry.timestamp >= oneMinuteAgo) {
                                    writer.write(entry.line);
                                    writer.newLine();
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();

        } catch (IOException e) {
            Log.e("unity", "Failed to start recording: " + e.getMessage());
        }
    }

    public static int GetAudioDuration(String mediaPath) {
        Uri uri = Uri.parse(mediaPath);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(activity, uri);
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return Integer.parseInt(time);
    }

    /**
     * Takes a plain file path and returns "width x height", for example "1920 x 1080"; missing
     * metadata gives "null x null" through string concatenation.
     */
    public static String GetVideoResolution(String mediaPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mediaPath);
        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        try {
            retriever.release();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

        return width + " x " + height;
    }

    /**
     * Compares the installer package recorded for this app with two accepted installer ids; a null
     * installer, as for a package installed over adb, returns false.
     */
    public static boolean VerifyInstalledFromGooglePlay() {
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        String installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());

        return installer != null && validInstallers.contains(installer);
    }

    /**
     * If the target app is missing, its store page opens instead. Otherwise the send intent is
     * restricted to that package with setPackage, and any failure while building or starting it
     * also falls back to the store page.
     */
    public static void ShareWithPackageName(String packageName, String mediaPath, String mimeType) {
        if (!Main.IsPackageInstalled(packageName)) {
            openPlayStore(packageName);
            return;
        }

        try {
            File file = new File(mediaPath);
            Intent intentShare = new Intent(Intent.ACTION_SEND);
            intentShare.setType(mimeType);
            intentShare.setPackage(packageName);

            try {
                intentShare.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(
                                activity,
                                FileProviderAuthority,
                                file));

                intentShare.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            }
            catch (Exception ex) {
                intentShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }

            Log.d("unity", "Pending Intent Chooser...");

            Intent chooserIntent = Intent.createChooser(intentShare, null,
                    PendingIntent.getBroadcast(
                            activity,
                            1,
                            new Intent(activity, ShareReceiver.class),
                            PendingIntent.FLAG_MUTABLE |  PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());

            activity.startActivity(chooserIntent);
        } catch (Exception e) {
            Log.e("unity", "Error opening file", e);
            Main.openPlayStore(packageName);
        }
    }

    /**
     * A NameNotFoundException from getPackageInfo is the only not-installed signal; on Android 11
     * and later, packages hidden by package-visibility rules are reported the same way.
     */
    public static boolean IsPackageInstalled(String packageName) {
        Log.d("unity", "Native: IsPackageInstalled " + packageName);

        PackageManager pm = activity.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("unity", e.toString());
            installed = false;
        }

        return installed;
    }

    /**
     * The market: URI needs an app that handles it; if none does, ActivityNotFoundException
     * switches to the https page, which a browser can open.
     */
    private static void openPlayStore(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            activity.startActivity(intent);
        }
    }

    /**
     * Returns "minutes:seconds" with no zero padding, whole hours counted as minutes. For example,
     * 125400 ms is 125 s, giving "2:5", and 3725000 ms gives "62:5".
     */
    public static String GetVideoDuration(String mediaPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mediaPath);

        String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

        // Missing duration metadata becomes 0, which formats as "0:0".
        int millSecond = durationStr != null ? Integer.parseInt(durationStr) : 0;
        int totalSeconds = millSecond / 1000;
        long hour = totalSeconds / (60 * 60);
        long minute = (totalSeconds - hour * 60 * 60) / 60;
        long second = totalSeconds - hour * 60 * 60 - minute * 60;

        return (hour * 60 + minute) + ":" + second;
    }

    /**
     * Two-button dialog. A button press dismisses the dialog without firing the cancel listener,
     * so each interaction sends exactly one of CODE_OK, CODE_DENY or CODE_DISMISS.
     */
    public static void Alert(String message, String positiveMessage, String negativeMessage, Callback callback) {
        Log.d("unity", "Native: Alert");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog_style);
        builder.setMessage(message);

        builder.setPositiveButton(positiveMessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Main.PerformCallback(callback, CODE_OK, "");
            }
        });

        builder.setNegativeButton(negativeMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Main.PerformCallback(callback, CODE_DENY, "");
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Main.PerformCallback(callback, CODE_DISMISS, "");
            }
        });

        builder.show();
    }

    /**
     * Posts to the UI thread because window changes must happen there. A null hex does nothing;
     * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
     * IllegalArgumentException otherwise. The color goes to the navigation bar and to the
     * activity's own background setter.
     */
    public static void SetWindowColor(final String hex) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (hex == null) return;

                int color = Color.parseColor(hex);
                final Window window = activity.getWindow();

                // let the window draw the system bar backgrounds:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                // finally change the color
                window.setNavigationBarColor(color);
                activity.SetBackgroundColor(color);
            }
        });
    }

    /**
     * Only logs the immersive flag; the window is not changed.
     */
    public static void SetStatusBar(boolean immersive, boolean translucent) {
        Log.d("unity", "Set status bar ... " + immersive);
    }

    /**
     * Like Alert but with a title and an HTML message whose links can be tapped; the negative
     * button is tinted gray.
     */
    public static void AlertPrivacyConsent(String title, String message, String positiveMessage, String negativeMessage, Callback callback) {
        Log.d("unity", "Native: AlertPrivacyConsent");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog_style);
        builder.setTitle(title);
        //replace new line with html new line ("<br />")
        String newText = message.replace("\n", "<br />");
        // HTML rendering collapses raw newlines, which is why they were turned into line breaks
        // first.
        builder.setMessage(Html.fromHtml(newText));

        builder.setPositiveButton(positiveMessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Main.PerformCallback(callback, CODE_OK, "");
            }
        });

        builder.setNegativeButton(negativeMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Main.PerformCallback(callback, CODE_DENY, "");
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Main.PerformCallback(callback, CODE_DISMISS, "");
            }
        });

        final AlertDialog alert = builder.create();
        // The dialog's message view and buttons exist only once it has been shown, so the link
        // movement method and the gray tint must be applied after show; earlier lookups would
        // return null.
        alert.show();

        ((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

        final Button button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(ContextCompat.getColor(activity, R.color.gray));
    }

    /**
     * Text-input dialog: OK returns the field's current text as data (the default value if
     * unedited), Cancel sends CODE_DENY with "".
     */
    public static void Prompt(String defaultValue, String title, String positiveMessage, String negativeMessage, Callback callback) {
        Log.d("unity", "Native: Prompt");
        LayoutInflater li = LayoutInflater.from(activity);
        View promptsView = li.inflate(R.layout.prompt, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog_style);
        builder.setView(promptsView);

        final EditText userInput = promptsView.findViewById(R.id.promptInput);

        final TextView infoInput = promptsView.findViewById(R.id.promptInfo);

        userInput.setText(defaultValue);
        infoInput.setText(title);

        builder.setPositiveButton(positiveMessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Main.PerformCallback(callback, CODE_OK, userInput.getText().toString());
            }
        });

        builder.setNegativeButton(negativeMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Main.PerformCallback(callback, CODE_DENY, "");
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Main.PerformCallback(callback, CODE_DISMISS, "");
            }
        });

        AlertDialog alertD = builder.create();

        alertD.show();
    }

    /**
     * duration is in milliseconds; VibrationEffect.createOneShot requires API 26 and a positive
     * duration, and throws IllegalArgumentException for zero or negative values.
     */
    public static void Vibrate(int duration) {
        Log.d("unity", "Native: Vibrate");
        Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    /**
     * Stores the callback and hands the URL to ResultActivity's WEB_VIEW flow; results are not
     * sent from here.
     */
    public static void OpenWebView(String url, String title, Callback callback) {
        Log.d("unity", "Native: Open Web View");

        _callback = callback;

        Intent intent = new Intent(activity, ResultActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("action", WEB_VIEW);
        activity.startActivity(intent);
    }

    /**
     * The callback is sent as soon as MediaHelper.SaveVideoToGallery returns.
     */
    public static void SaveVideToGallery(String path, Callback callback) {
        MediaHelper.SaveVideoToGallery(activity, path);
        Main.PerformCallback(callback, CODE_SAVED_TO_GALLERY, "");
    }

    /**
     * Plays the video in a dialog with three buttons: the negative button, labelled closeMessage,
     * opens the share chooser for the file and forwards its results; the neutral button saves to
     * the gallery and sends CODE_SAVED_TO_GALLERY; the positive button, labelled okMessage, sends
     * CODE_DENY.
     */
    public static void OpenVideo(String path, String okMessage, String closeMessage, String saveToGalleryMessage, String shareMessage, Callback callback) {
        Log.d("unity", "Native: Open Video");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog_style);

        View dialogView = activity.getLayoutInflater().inflate(R.layout.video_dialog, null);

        VideoView videoView = dialogView.findViewById(R.id.videoView);

        videoView.setVideoURI(Uri.fromFile(new File(path)));
        videoView.start();

        MediaController mediaController = new MediaController(activity);

        // The controller is anchored and attached first, then moved from its own parent into the
        // dialog's wrapper so the controls sit inside the dialog layout, and made visible there.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        ((ViewGroup) mediaController.getParent()).removeView(mediaController);
        ((FrameLayout) dialogView.findViewById(R.id.videoViewWrapper)).addView(mediaController);
        mediaController.setVisibility(View.VISIBLE);

        builder.setView(dialogView);

        builder.setNegativeButton(closeMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // saveToFilesMessage is passed as "" because for "video/mp4" Share adds only the
                // gallery entry; the wrapper forwards whatever code and data Share's flow produces
                // to this dialog's callback.
                Share(path, "video/mp4", shareMessage, saveToGalleryMessage, "",
                        new Main.Callback() {
                            @Override
                            public void OnCallback(int id, String data) {
                                Main.PerformCallback(callback, id, data);
                            }
                        });
            }
        });

        builder.setNeutralButton(saveToGalleryMessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MediaHelper.SaveVideoToGallery(activity, path);

                Main.PerformCallback(callback, CODE_SAVED_TO_GALLERY, "");
            }
        });

        builder.setPositiveButton(okMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Main.PerformCallback(callback, CODE_DENY, "");
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Main.PerformCallback(callback, CODE_DISMISS, "");
            }
        });

        builder.show();
    }

    /**
     * Sends the tapped item's position as text with CODE_OK, for example "2" for the third item;
     * index is not used.
     */
    public static void PickListItem(int index, String[] items, Callback callback) {
        Log.d("unity", "Native: Open List Picker");


        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog_style);
        builder.setItems(items, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
            Main.PerformCallback(callback, CODE_OK, String.valueOf(which));
        }});

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Main.PerformCallback(callback, CODE_DISMISS, "");
            }
        });

        AlertDialog alertD = builder.create();

        alertD.show();
    }

    public static void PickFont(final String[] fonts, final String dstDir, String title, String cancelMessage, Callback callback) {
        Log.d("unity", "Native: Open Font Picker");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog_style);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                activity, android.R.layout.simple_list_item_1, fonts) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);

                try {
                    File fontFile = new File(fonts[position]);
                    Typeface font = Typeface.createFromFile(fonts[position]);

                    String fontName = fontFile.getName();

                    // A name without a dot makes lastIndexOf return -1 and substring throw; that
                    // exception, or a font that fails to load, is caught and the row keeps the
                    // adapter's default text, the full path.
                    textView.setText(fontName.substring(0, fontName.lastIndexOf('.')));
                    textView.setTextColor(Color.WHITE);
                    textView.setTypeface(font);
                }
                catch (Exception ex) {
                    Log.d("unity", ex.toString());
                }

                return view;
            }
        };

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item positions are never negative, so a row tap always takes the CODE_OK branch;
                // the negative button is handled by its own listener below.
                if (which != DialogInterface.BUTTON_NEGATIVE)
                    Main.PerformCallback(callback, CODE_OK, fonts[which]);
                else
                    Main.PerformCallback(callback, CODE_DENY, "");
            }});

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Main.PerformCallback(callback, CODE_DISMISS, "");
            }
        });

        builder.setNeutralButton(title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Main.PickFile("*/*", dstDir, callback);
            }
        });

        builder.setNegativeButton(cancelMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Main.PerformCallback(callback, CODE_DENY, "");
            }
        });

        AlertDialog alertD = builder.create();

        alertD.show();
    }

    /**
     * Stores the callback and hands filter and dstDir to ResultActivity's FILE_PICKER flow; a
     * failure to start it is only logged.
     */
    public static void PickFile(String filter, String dstDir, Callback callback) {
        Log.d("unity", "Native: Open File Picker");

        _callback = callback;

        try {
            Intent intent = new Intent(activity, ResultActivity.class);
            intent.putExtra("filter", filter);
            intent.putExtra("dstDir", dstDir);
            intent.putExtra("action", FILE_PICKER);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.d("unity", e.toString());
        }
    }

    public static final int PERMISSION_REQUEST_CODE = 1001;

    /**
     * Below Android 13, READ_EXTERNAL_STORAGE must be granted first. If it is missing, the
     * permission is requested with code 1001 and the method returns without opening the picker, so
     * the picker opens only on a later call once the permission is granted. The callback is stored
     * in either case.
     */
    public static void PickMediaExternal(String filter, String dstDir, Callback callback) {
        Log.d("unity", "Native: Open Media Picker");

        _callback = callback;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CODE);
                return;
            }
        }

        try {
            Intent intent = new Intent(activity, ResultActivity.class);
            intent.putExtra("filter", filter);
            intent.putExtra("dstDir", dstDir);
            intent.putExtra("action", MEDIA_PICKER_EXTERNAL);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.d("unity", e.toString());
        }
    }

    /**
     * Same as PickMediaExternal but with the MEDIA_PICKER action and no permission check.
     */
    public static void PickMedia(String filter, String dstDir, Callback callback) {
        Log.d("unity", "Native: Open Media Picker");

        _callback = callback;

        try {
            Intent intent = new Intent(activity, ResultActivity.class);
            intent.putExtra("filter", filter);
            intent.putExtra("dstDir", dstDir);
            intent.putExtra("action", MEDIA_PICKER);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.d("unity", e.toString());
        }
    }

    /**
     * Hands the file path to ResultActivity's SAVE_TO_FILES flow; the result is not sent from
     * here.
     */
    public static void SaveToShared(String srcFilePath, Callback callback) {
        Log.d("unity", "Native: Save To Shared");

        _callback = callback;

        try {
            Intent intent = new Intent(activity, ResultActivity.class);
            intent.putExtra("srcFilePath", srcFilePath);
            intent.putExtra("action", SAVE_TO_FILES);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.d("unity", e.toString());
        }
    }

    /**
     * True only when the property reads non-empty; a null from getSystemProperty counts as empty
     * for TextUtils.isEmpty.
     */
    public static boolean isMiUi()
    {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    /**
     * Runs getprop and returns the first line of its output, or null when exec or reading throws
     * or when there is no output. Closing the reader a second time in finally has no effect on an
     * already closed BufferedReader.
     */
    public static String getSystemProperty(String propName)
    {
        String line;
        BufferedReader input = null;
        try
        {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        }
        catch (IOException ex)
        {
            return null;
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    /**
     * On a new thread, decodes the first audio track from startTime for duration seconds and
     * publishes interleaved float samples in the static result fields. Decoder output is read as
     * 16-bit little-endian PCM. Every path sets audioReady to true at the end, including the
     * no-track and exception paths.
     */
    public static void GetVideoAudioData(String mediaPath, float startTime, float duration) {
        new Thread(() -> {
            Log.d("unity", "Starting extraction | path=" + mediaPath + " | startTime=" + startTime + " | duration=" + duration);
            MediaExtractor extractor = null;
            MediaCodec decoder = null;
            try {

                extractor = new MediaExtractor();
                extractor.setDataSource(mediaPath);
                Log.d("unity", "MediaExtractor created | trackCount=" + extractor.getTrackCount());

                int audioTrackIndex = -1;
                MediaFormat format = null;

                // Stops at the first audio track, so format is that track's format; tracks after
                // it are ignored.
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    Log.d("unity", "Track " + i + " | mime=" + mime);
                    if (mime.startsWith("audio/")) {
                        audioTrackIndex = i;
                        Log.d("unity", "Audio track found at index " + i + " | format=" + format);
                        break;
                    }
                }

                // No audio track: an empty result is published so that a caller waiting on
                // audioReady still finishes.
                if (audioTrackIndex == -1) {
                    Log.e("unity", "No audio track found — aborting");
                    extractor.release();
                    lastAudioData      = new byte[0];
                    lastChannelCount   = 0;
                    lastSampleRate     = 0;
                    audioReady         = true;
                    return;
                }

                extractor.selectTrack(audioTrackIndex);

                int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                int sampleRate   = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                long startSample   = (long) Math.floor(startTime * sampleRate);
                // Rounding up happens per frame before multiplying by channels, so the count is
                // always whole frames; for 2.0 s of 44100 Hz stereo, 88200 frames become 176400
                // shorts.
                int  requiredSamples = (int) Math.ceil(duration * sampleRate) * channelCount;

                String mime = format.getString(MediaFormat.KEY_MIME);
                Log.d("unity", "Creating decoder for mime=" + mime);

                decoder = MediaCodec.createDecoderByType(mime);
                decoder.configure(format, null, null, 0);
                decoder.start();

                long targetTimeUs = (long)(startTime * 1_000_000f);
                // Seeking lands on the previous sync sample, which is at or before the target, so
                // decoding starts early and the first output is trimmed below.
                extractor.seekTo(targetTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                Log.d("unity", "Seek | requested=" + targetTimeUs + "us | landed=" + extractor.getSampleTime() + "us");

                short[] allSamples = new short[requiredSamples];
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                boolean inputDone  = false;
                boolean outputDone = false;
                int     samplesRead = 0;
                long    firstValidSampleTime = -1;

                int loopCount = 0;
                int idleCount = 0;

                // Runs until the codec reports end of stream, enough samples are collected, or the
                // watchdog gives up; each dequeue waits up to 10 ms because the timeouts are in
                // microseconds.
                while (!outputDone && samplesRead < requiredSamples) {
                    loopCount++;
                    boolean madeProgress = false;

                    // ── Feed decoder ──────────────────────────────────────────────────
                    if (!inputDone) {
                        int inputIdx = decoder.dequeueInputBuffer(10_000);
                        if (inputIdx >= 0) {
                            madeProgress = true;
                            ByteBuffer inBuf = decoder.getInputBuffer(inputIdx);
                            int size = extractor.readSampleData(inBuf, 0);
                            Log.v("unity", "Input | index=" + inputIdx + " | sampleSize=" + size + " | sampleTimeUs=" + extractor.getSampleTime());

                            // A negative size means the extractor has no more samples; the
                            // end-of-stream flag is queued once and afterwards the loop only
                            // drains output.
                            if (size < 0) {
                                Log.d("unity", "Input stream ended — sending EOS to codec");
                                decoder.queueInputBuffer(inputIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                // The extractor's sample time is passed as the presentation time,
                                // and the first output buffer's time is used for trimming.
                                decoder.queueInputBuffer(inputIdx, 0, size, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        } else {
                            Log.v("unity", "No input buffer available (index=" + inputIdx + ")");
                        }
                    }

                    // ── Drain decoder ─────────────────────────────────────────────────
                    int outputIdx = decoder.dequeueOutputBuffer(info, 10_000);
                    if (outputIdx >= 0) {
                        madeProgress = true;
                        ByteBuffer outBuf = decoder.getOutputBuffer(outputIdx);
                        Log.v("unity", "Output | index=" + outputIdx + " | size=" + info.size
                                + " | presentationTimeUs=" + info.presentationTimeUs
                                + " | flags=" + info.flags);

                        // Trimming happens only on the first output buffer. The gap between target
                        // and first presentation time becomes a sample count: target 1500000 us
                        // and first time 1480000 us at 44100 Hz stereo give 882 frames, 1764
                        // shorts, 3528 bytes. A decoder starting after the target gives a negative
                        // value, which is clamped to 0. The skip is capped at the buffer's size,
                        // so a gap longer than one buffer is only partly removed.
                        if (firstValidSampleTime < 0) {
                            firstValidSampleTime = info.presentationTimeUs;
                            int skipSamples = (int) (sampleRate * ((targetTimeUs - firstValidSampleTime) / 1_000_000.0))
                                    * channelCount;
                            skipSamples = Math.max(0, skipSamples);
                            int skipBytes = Math.min(skipSamples * 2, outBuf.remaining());
                            Log.d("unity", "First output buffer | firstValidSampleTime=" + firstValidSampleTime
                                    + "us | samplesToSkip=" + skipSamples + " | bytesToSkip=" + skipBytes);
                            outBuf.position(outBuf.position() + skipBytes);
                        }

                        // Two bytes per 16-bit sample; decoded samples beyond what is still needed
                        // are dropped when the buffer is released.
                        int available = outBuf.remaining() / 2;
                        int needed    = requiredSamples - samplesRead;
                        int toCopy    = Math.min(available, needed);
                        outBuf.order(ByteOrder.LITTLE_ENDIAN)
                                .asShortBuffer()
                                .get(allSamples, samplesRead, toCopy);
                        samplesRead += toCopy;
                        Log.v("unity", "Filled " + toCopy + " shorts | total shortsFilled=" + samplesRead + " / " + requiredSamples);

                        decoder.releaseOutputBuffer(outputIdx, false);

                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d("unity", "EOS flag received from codec output");
                            outputDone = true;
                        }

                    } else if (outputIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        madeProgress = true;
                        Log.d("unity", "Output format changed | newFormat=" + decoder.getOutputFormat());

                    } else if (outputIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        Log.v("unity", "Output not ready yet (INFO_TRY_AGAIN_LATER)");

                    } else {
                        Log.w("unity", "Unexpected dequeueOutputBuffer result=" + outputIdx);
                    }

                    // ── Watchdog ──────────────────────────────────────────────────────
                    if (!madeProgress) {
                        idleCount++;
                        if (idleCount % 10 == 0) {
                            Log.w("unity", "No progress | idleCount=" + idleCount + "/100"
                                    + " | shortsFilled=" + samplesRead
                                    + " | inputDone=" + inputDone
                                    + " | outputDone=" + outputDone);
                        }
                        if (idleCount >= 100) {
                            Log.e("unity", "Timed out — giving up | shortsFilled=" + samplesRead + "/" + requiredSamples);
                            break;
                        }
                    } else {
                        idleCount = 0; // reset on any progress
                    }
                }

                Log.d("unity", "Loop finished | loopCount=" + loopCount
                        + " | shortsFilled=" + samplesRead
                        + " | totalSamplesNeeded=" + requiredSamples
                        + " | outputDone=" + outputDone);

                // Codec and extractor are released before the conversion so they are freed even if
                // it is large.
                decoder.stop();
                decoder.release();
                extractor.release();
                Log.d("unity", "Codec and extractor released");

                // samplesRead can be below requiredSamples if the stream ended or the watchdog
                // fired, so the output is sized from it. Each short divided by 32768 falls in [-1,
                // 1): -32768 becomes -1.0 and 16384 becomes 0.5. Each sample takes 4 bytes, so
                // 176400 samples give 705600 bytes.
                ByteBuffer floatBuffer = ByteBuffer
                        .allocate(samplesRead * Float.BYTES)
                        .order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < samplesRead; i++) {
                    floatBuffer.putFloat(allSamples[i] / 32768f);
                }

                // ── Publish everything, then flip the volatile flag LAST ──────────
                lastChannelCount   = channelCount;
                lastSampleRate     = sampleRate;
                lastAudioData      = floatBuffer.array();
                audioReady         = true;

                Log.d("unity", "Static fields set | audioReady=true | bytes=" + lastAudioData.length + " | channelCount=" + channelCount + " | sampleRate=" + sampleRate);

            } catch (Exception e) {
                // Any failure frees the codec and extractor that were created and publishes the
                // same empty result as the no-track case, so a waiting caller still sees
                // audioReady.
                Log.e("unity", "Exception during extraction", e);
                if (decoder != null) decoder.release();
                if (extractor != null) extractor.release();
                lastAudioData      = new byte[0];
                lastChannelCount   = 0;
                lastSampleRate     = 0;
                audioReady         = true;
            }
        }).start();
    }

}
