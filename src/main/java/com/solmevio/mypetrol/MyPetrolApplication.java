/*
 * Application subclass whose startup runs only the framework's default initialization.
 */
package com.solmevio.mypetrol;

import android.app.Application;

public class MyPetrolApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
