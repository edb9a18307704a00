/*
 * Gives native code a way to ask the Flutter side to show its lock page over the channel named by
 * getName. invokeAppShowLockPageMethod sends the showLockPage call through the inherited
 * invokeFlutterAppMethod, and initialize only defers to the base class.
 */
package com.pelbevia.password.intergration;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class LockMethodChannel extends AbsAppMethodChannel {

    private static final String TAG = LockMethodChannel.class.getSimpleName();

    public static final String METHOD_NAME_SHOW_LOCK_PAGE = "showLockPage";

    public LockMethodChannel(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        // The Flutter side must open a MethodChannel with this exact name for calls to reach it.
        return "com.pelbevia.password/lock";
    }

    @Override
    public void handleMethodCall(MethodCall methodCall, MethodChannel.Result result) {
    }

    @Override
    public void initialize(FlutterEngine flutterEngine) {
        super.initialize(flutterEngine);
    }

    public void invokeAppShowLockPageMethod() {
        invokeFlutterAppMethod(METHOD_NAME_SHOW_LOCK_PAGE, null);
    }

}
