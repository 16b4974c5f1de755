package com.taldarel;

import android.app.Application;
import android.content.res.Resources;

/** The manifest's application: keeps the app's resources for code that has no Context at hand. */
public class PTDApplicationClass extends Application {
    private static Resources applicationResources;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationResources = getResources();
    }

    public static Resources getApplicationResources() {
        return applicationResources;
    }
}
