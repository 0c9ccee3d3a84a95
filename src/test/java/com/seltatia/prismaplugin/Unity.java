package com.seltatia.prismaplugin;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Does Unity's part in the tests: starts the launcher activity, hands it to Main and keeps what
 * Main.Callback gets.
 */
class Unity implements Main.Callback {
    Integer code;
    String data;

    @Override
    public void OnCallback(int id, String data) {
        this.code = id;
        this.data = data;
    }

    static ActivityController<UnityPlayerActivityStatusBar> launch(Intent intent) {
        // Robolectric makes new folders for each test, while FileProvider caches the first ones.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ActivityController<UnityPlayerActivityStatusBar> controller =
                Robolectric.buildActivity(UnityPlayerActivityStatusBar.class, intent).setup();
        Main.SetActivity(controller.get());
        return controller;
    }

    static UnityPlayerActivityStatusBar start() {
        Context app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
    }
}
