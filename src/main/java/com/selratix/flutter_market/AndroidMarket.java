/*
 * navigateToMarket logs the device brand in upper case and one BRANDS name. It then opens the
 * market details page for a fixed package id through an ACTION_VIEW intent started from the stored
 * context.
 */
package com.selratix.flutter_market;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Locale;

public class AndroidMarket {

    private Context ctx;
    private Locale locale = Locale.CHINA;

    public AndroidMarket(Context ctx) {
        this.ctx = ctx;
    }


    /**
     * Package-private, so it is callable only from classes in this package.
     */
    void navigateToMarket() {
        Log.d("locale", Build.BRAND.toUpperCase());
        Log.d("enum", BRANDS.OPPO.name());
        // 直接跳转应用市场也可以
        Uri uri = Uri.parse("market://details?id=" + "com.selratix.dangran");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Passes null options, so the activity starts with default launch settings.
        ContextCompat.startActivity(ctx, intent, null);
    }
}
