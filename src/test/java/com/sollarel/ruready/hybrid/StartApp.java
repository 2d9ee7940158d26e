/*
 * Starts the stub server, launches MainActivity and prints three things: the URL its WebView
 * loaded, the number of content layers before and after AppShell.ready, and the
 * SessionVault.guestKey reply. Nothing is asserted, so the run only reports what it sees.
 */
package com.sollarel.ruready.hybrid;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import stub.AppServer;

/** The README's start command: MainActivity under Robolectric, beside the stub server, and what it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {
  @Test public void start() throws Exception {
    // The server is started inside this test and stopped in finally even if a step throws.
    AppServer.start();
    try {
      MainActivity main = Web.start();
      // The child count of android.R.id.content shows how many layers cover the page.
      ViewGroup content = main.findViewById(android.R.id.content);
      System.out.println("RuReady loads " + shadowOf(main.getBridge().getWebView()).getLastLoadedUrl()
        + " behind its startup cover (" + content.getChildCount() + " layers)");
      System.out.println("AppShell.ready -> " + Web.call("AppShell", "ready", new JSONObject())
        + "; layers now " + content.getChildCount());
      System.out.println("SessionVault.guestKey -> " + Web.call("SessionVault", "guestKey", new JSONObject()));
    } finally {
      AppServer.stop();
    }
  }
}
