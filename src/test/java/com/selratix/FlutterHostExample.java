/*
 * Runs calls listed in the "calls" system property against a FlutterHost holding both plug-ins,
 * printing each answer, then each activity started and each event streamed until one second passes
 * without a new event.
 */
package com.selratix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selratix.flutter_market.FlutterMarketPlugin;
import com.selratix.wz_downloader.WzDownloaderPlugin;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs channel calls by hand, as the Flutter engine and a Dart caller would:
 * mvn -q test -Dtest=FlutterHostExample -Dcalls="CHANNEL METHOD [key=value ...]; ..."
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {
    @Test
    public void run() throws Exception {
        FlutterHost host = new FlutterHost(new WzDownloaderPlugin(), new FlutterMarketPlugin());
        int shown = 0;
        // An unset property gives a single empty line, which the length check below skips.
        for (String line : System.getProperty("calls", "").split(";")) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 2) {
                continue;
            }
            Map<String, Object> arguments = new HashMap<>();
            for (int i = 2; i < words.length; i++) {
                String[] pair = words[i].split("=", 2);
                arguments.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
            System.out.println(words[0] + " " + words[1] + " -> " + host.call(words[0], words[1], arguments));
            // The stream runs until a second passes with no new event.
            for (long quiet = System.currentTimeMillis() + 1000; System.currentTimeMillis() < quiet; Thread.sleep(20)) {
                host.idle();
                for (Intent intent; (intent = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
                    System.out.println("started: " + intent.getAction() + " " + intent.getDataString());
                }
                // shown outlives each call, so every event prints once; each new event moves the
                // deadline another second on.
                for (; shown < host.events.size(); shown++) {
                    System.out.println("event: " + host.events.get(shown));
                    quiet = System.currentTimeMillis() + 1000;
                }
            }
        }
    }
}
