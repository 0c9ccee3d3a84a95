/*
 * Receives the share chooser's report of which app the user picked and, unless the pick is this
 * app itself, hands that app's package name to Main's callback.
 */
package com.seltatia.prismaplugin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ShareReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("unity","Received Sharing Infos");
        // Only the package name of the chosen component is used below; its activity class name
        // plays no part.
        ComponentName targetedShareApplication = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if(!targetedShareApplication.getPackageName().equals(context.getPackageName())) // Ensure it isn't us sharing
        {
            Log.d("unity","Received Sharing Infos by " + targetedShareApplication.getPackageName());
            // Hands the chosen package name to Main's callback under CODE_SHARED.
            Main.PerformCallback(Main._callback, Main.CODE_SHARED, targetedShareApplication.getPackageName() );
        }

    }
    }
