/*
 * Keeps the application context in a static field once the app process creates its Application
 * object.
 */
package ir.co.quaberex.dastine.services;

import android.app.Application;
import android.content.Context;

public class ApplicationLoader extends Application {

    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static field stays null until this line runs, so reading it earlier yields null.
        appContext = this.getApplicationContext();
    }

}
