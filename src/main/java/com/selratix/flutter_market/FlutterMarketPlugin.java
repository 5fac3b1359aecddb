/*
 * Answers "navigateToMarket" on the "flutter_market" channel by building an AndroidMarket from the
 * held activity, calling its navigateToMarket and replying with null; every other method is
 * answered as not implemented. Engine attachment registers the channel handler and engine
 * detachment clears it, while the activity hooks set or null the activity field, reattachment
 * reusing attachment and final detachment reusing the config-change path.
 */
package com.selratix.flutter_market;

import android.app.Activity;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Flutter plugin that opens the app's store page. The store is started from the attached activity.
 */
public class FlutterMarketPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
    private MethodChannel mChannel;
    /**
     * Null until an activity attaches and again after any detach; onMethodCall hands it on as it
     * is.
     */
    private Activity activity;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        mChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_market");
        mChannel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        if (call.method.equals("navigateToMarket")) {
            new AndroidMarket(activity).navigateToMarket();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Needs onAttachedToEngine to have run first, or mChannel is still null.
        mChannel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        onDetachedFromActivityForConfigChanges();
    }
}
