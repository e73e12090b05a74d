/*
 * Application entry point that sets up GalvivikLib with the analytics tracking id and the font
 * file name, and installs MultiDex when the base context is attached.
 */
package com.galvivik.character;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.galvivik.lib.GalvivikLib;
import com.galvivik.scratch.character.quiz.R;

public class MyApplication extends MultiDexApplication {
    public static final String ID_APP = "17";

    @Override
    public void onCreate() {
        super.onCreate();
        GalvivikLib.initializeGalvivikLib(this,
                getString(R.string.ga_trackingId),
                "game.ttf");
        try {
            // Loads AsyncTask here so its static setup runs on the main thread; any failure is
            // ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

}
