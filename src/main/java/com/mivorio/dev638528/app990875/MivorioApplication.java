/*
 * Application subclass that stores the application context and Resources in static fields during
 * onCreate, then runs AppInitializer.init(). MultiDex is installed in attachBaseContext.
 */
package com.mivorio.dev638528.app990875;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication {
    private static Context context;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return context;
    }

    private static Resources resources;

    /**
     * Disabling passes the stored context, which is null if called before onCreate.
     */
    static void setAnalyticsEnabled(boolean enabled) {
        if (enabled) {
            AnalyticsUtils.enable();
        } else {
            AnalyticsUtils.disable(context);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing in attachBaseContext, before onCreate, makes classes from secondary dex files
        // loadable by all later startup code.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        context = this.getApplicationContext();

        AppInitializer.init();
    }
}
