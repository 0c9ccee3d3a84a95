package com.seltatia.prismaplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the apps that take a shared image, this one left out, in a dialog. The tapped app's
 * package name goes to Main._callback with CODE_SHARED, so that Unity can go on with
 * ShareWithPackageName; cancel reports CODE_DISMISS.
 */
public class ShareCustomActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PackageManager pm = getPackageManager();
        List<String> packages = new ArrayList<>();
        List<CharSequence> labels = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("image/*"), 0)) {
            String packageName = info.activityInfo.packageName;
            if (packageName.equals(getPackageName()) || packages.contains(packageName))
                continue;
            packages.add(packageName);
            labels.add(info.activityInfo.applicationInfo.loadLabel(pm));
        }

        new AlertDialog.Builder(this, R.style.dialog_style)
                .setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> report(Main.CODE_SHARED, packages.get(which)))
                .setOnCancelListener(dialog -> report(Main.CODE_DISMISS, ""))
                .show();
    }

    private void report(int code, String data) {
        Main.PerformCallback(Main._callback, code, data);
        finish();
    }
}
