/*
 * Shows the status bar by clearing fullscreen, then paints the status bar, navigation bar and
 * window background in one colour. onCreate installs a black bitmap as the background, and
 * SetBackgroundColor later recolours that same bitmap, so SetBackgroundColor needs onCreate to
 * have run first.
 */
package com.seltatia.prismaplugin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class UnityPlayerActivityStatusBar extends MessagingUnityPlayerActivity {
    /**
     * Null until onCreate runs.
     */
    private Bitmap bitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A small solid bitmap is stretched over the whole window background; it starts opaque
        // black.
        bitmap = Bitmap.createBitmap(24,24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), bitmap);
        getWindow().setBackgroundDrawable(bmpDrawable);
    }

    /**
     * The colour is a packed ARGB int like Color.BLACK; for example, 0xFF00FF00 makes all three
     * areas opaque green.
     */
    public void SetBackgroundColor(int color){
        Window window = getWindow();
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);

        bitmap.eraseColor(color);
        // A new drawable wrapping the recoloured bitmap is set, so the window shows the change.
        BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), bitmap);
        window.setBackgroundDrawable(bmpDrawable);
    }
}
