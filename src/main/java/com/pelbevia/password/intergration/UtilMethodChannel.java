/*
 * Answers two queries from the Flutter side: the system locale and the device's Android ID.
 * handleMethodCall matches the incoming method name against the two constants and forwards to a
 * private method, which computes the value and replies once through result.success. The Context it
 * reads from comes from the base class through getContext.
 */
package com.pelbevia.password.intergration;

import android.content.Context;
import android.provider.Settings;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Locale;

public class UtilMethodChannel extends AbsAppMethodChannel {

    private static final String TAG = UtilMethodChannel.class.getSimpleName();

    private static final String METHOD_NAME_GET_PLATFORM_SYSTEM_LOCALE = "getPlatformSystemLocale";
    private static final String METHOD_NAME_GET_PLATFORM_ID = "getPlatformId";

    public UtilMethodChannel(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "com.pelbevia.password/util";
    }

    @Override
    public void handleMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        if (methodCall.method.equals(METHOD_NAME_GET_PLATFORM_SYSTEM_LOCALE)) {
            callGetPlatformSystemLocale(methodCall, result);
        } else if (methodCall.method.equals(METHOD_NAME_GET_PLATFORM_ID)) {
            callGetPlatformId(methodCall, result);
        }
    }

    private void callGetPlatformSystemLocale(MethodCall methodCall, MethodChannel.Result result) {
        // Takes the locale from the context's resource configuration rather than from
        // Locale.getDefault().
        Locale locale = getContext().getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();

        // A comma joins language and country when a country exists: a US English locale gives
        // "en,US", and a locale with no country gives just "en".
        String localeFullName = country.length() > 0 ? language + "," + country : language;
        result.success(localeFullName);
    }

    /**
     * Replies this device's Settings.Secure.ANDROID_ID.
     */
    private void callGetPlatformId(MethodCall methodCall, MethodChannel.Result result) {
        result.success(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    @Override
    public void initialize(FlutterEngine flutterEngine) {
        super.initialize(flutterEngine);
    }

}
