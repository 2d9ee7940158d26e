/*
 * Opens an allowed checkout URL in a dark Custom Tab pinned to the device's Custom Tabs provider.
 * When no provider exists, it shows a toast and falls back to a plain VIEW intent.
 */
package com.sollarel.ruready.hybrid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

/** Small navigation boundary for checkout Custom Tabs. */
final class CheckoutBrowser {
  static void open(Activity activity, Uri uri) {
    // URLs that CheckoutDestination.allowed rejects are dropped without any message.
    if (!CheckoutDestination.allowed(uri.toString())) return;
    try {
      // With a null package list, CustomTabsClient picks the default provider and returns null
      // when none is installed.
      String provider = CustomTabsClient.getPackageName(activity, null);
      if (provider == null) {
        Toast.makeText(activity,
          "Install or update Chrome for in-app checkout. Opening your browser.",
          Toast.LENGTH_LONG).show();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        return;
      }
      CustomTabsIntent tab = new CustomTabsIntent.Builder()
        .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
          .setToolbarColor(0xff11110e)
          .setNavigationBarColor(0xff11110e)
          .build())
        .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
        .setSendToExternalDefaultHandlerEnabled(true)
        .setShowTitle(true)
        .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
        .setUrlBarHidingEnabled(false)
        .build();
      // Pin the tab to the resolved Custom Tabs provider.
      tab.intent.setPackage(provider);
      tab.launchUrl(activity, uri);
    } catch (Exception ignored) {
      Toast.makeText(activity,
        "Checkout could not open. Please install or update your browser and try again.",
        Toast.LENGTH_LONG).show();
    }
  }
}
