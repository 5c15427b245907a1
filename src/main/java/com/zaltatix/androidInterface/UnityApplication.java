/*
 * Application subclass whose onCreate only calls the default implementation.
 */
package com.zaltatix.androidInterface;

import android.app.Application;

public class UnityApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
