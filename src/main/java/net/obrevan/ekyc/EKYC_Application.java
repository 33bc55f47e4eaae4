/*
 * Process-wide settings in static fields. App reads token, authorization and baseUrl on each
 * request, so they must be set before any call.
 */
package net.obrevan.ekyc;

import android.app.Application;

import net.obrevan.ekyc.ResponseUtils.ResultOfProvider;

public class EKYC_Application extends Application {
    public static String configValue = "";
    public static String token = "";
    public static String authorization = "";
    public static String baseUrl = "";

    public static ResultOfProvider providerResult = null;

}
