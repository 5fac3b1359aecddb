/*
 * Calls navigateToMarket through FlutterHost and expects a null success plus a VIEW intent for the
 * market details page of com.selratix.dangran, then expects an unknown method to be answered as
 * not implemented.
 */
package com.selratix.flutter_market;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selratix.FlutterHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterMarketPluginTest {
    @Test
    public void navigateToMarketOpensTheStorePage() {
        FlutterHost host = new FlutterHost(new FlutterMarketPlugin());

        assertEquals("success: null", host.call("flutter_market", "navigateToMarket", null));
        // Robolectric records the started intent rather than opening a store.
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.selratix.dangran", started.getDataString());
        assertEquals("notImplemented", host.call("flutter_market", "rate", null));
    }
}
