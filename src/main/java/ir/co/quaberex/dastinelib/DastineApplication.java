package ir.co.quaberex.dastinelib;

import android.app.Application;

/**
 * Base of the application class of apps that host the library; the app keeps the shared Crypto
 * itself.
 */
public class DastineApplication extends Application {
}
