package com.selratix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays the Flutter engine and the Dart caller under Robolectric: hands FileDownloader its service,
 * attaches the plug-ins to the engine and to an activity, listens on the downloader's event channel
 * and calls methods on a channel by name.
 */
public class FlutterHost {
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(messenger);
    public final List<Object> events = new CopyOnWriteArrayList<>();
    public final Activity activity;

    public FlutterHost(FlutterPlugin... plugins) {
        Application app = RuntimeEnvironment.getApplication();
        Class<FileDownloadService.SeparateProcessService> service = FileDownloadService.SeparateProcessService.class;
        FileDownloadService created = Robolectric.buildService(service).create().get();
        // On a device the service has a process, and so a MessageSnapshotFlow, of its own; here the
        // flow is shared, and the service took it: the client's gate gets the messages back.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                created.onBind(new Intent(app, service)));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric's file system has no free space, which FileDownloader checks once it knows a length.
        ShadowStatFs.registerStats(activity.getCacheDir(), 1000, 1000, 1000);
        for (FlutterPlugin plugin : plugins) {
            plugin.onAttachedToEngine(binding);
            ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
        }
        EventChannel.StreamHandler stream = (EventChannel.StreamHandler) messenger.getHandler("wzDownloaderEvent");
        if (stream != null) {
            stream.onListen(null, sinkInto(events));
        }
        idle();
    }

    /** An event sink that adds each event to the list, and each error as "error: CODE MESSAGE". */
    public static EventChannel.EventSink sinkInto(List<Object> events) {
        return new EventChannel.EventSink() {
            public void success(Object event) {
                events.add(event);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                events.add("error: " + errorCode + " " + errorMessage);
            }

            public void endOfStream() {
            }
        };
    }

    /**
     * Answers "success: VALUE", "error: CODE MESSAGE", "notImplemented" (also where no handler is
     * registered, as the engine answers) or "no answer".
     */
    public String call(String channel, String method, Map<String, Object> arguments) {
        MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) messenger.getHandler(channel);
        if (handler == null) {
            return "notImplemented";
        }
        String[] answer = {"no answer"};
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                answer[0] = "success: " + result;
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = "error: " + errorCode + " " + errorMessage;
            }

            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        idle();
        return answer[0];
    }

    /** Runs what waits on the main looper: the service connection and the events posted to the UI thread. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds or the time runs out; answers the condition. */
    public boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        return condition.getAsBoolean();
    }
}
