/*
 * Robolectric tests that drive MainActivity and its plugins through the Web helper. Web.call
 * invokes a plugin method with JSON and returns its result, and Web.error extracts the error
 * message. The tests check that the startup cover is removed on AppShell.ready, and that
 * switchMode loads a user or host page and sets NetworkMode.appId. They also cover the Google
 * sign-in return, which is handed back once, the session vault's per-area token, and the origin
 * rules of AppModePolicy, NetworkMode.page and HostedOrigin. NetworkMode.appId and
 * CallMediaPlugin.pending are static, so their values carry from one call to the next.
 */
package com.sollarel.ruready.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppShellTest {
  private MainActivity main;

  /**
   * Runs before each test, so every test starts from a MainActivity created by Web.start.
   */
  @Before public void start() {
    main = Web.start();
  }

  @Test public void startLoadsTheWebAppBehindACoverUntilReady() throws Exception {
    assertEquals("https://app.example/", shadowOf(main.getBridge().getWebView()).getLastLoadedUrl());
    ViewGroup content = main.findViewById(android.R.id.content);
    // The two children are the bridge content and the startup cover that MainActivity adds with
    // addContentView. After ready only the first remains.
    assertEquals(2, content.getChildCount());
    assertTrue(Web.call("AppShell", "ready", new JSONObject()).getBoolean("success"));
    assertEquals(1, content.getChildCount());
  }

  @Test public void switchModeMovesBetweenTheUserAndHostAreas() throws Exception {
    assertTrue(Web.call("AppShell", "switchMode", new JSONObject().put("host", true)).getBoolean("success"));
    assertEquals("https://app.example/host/", shadowOf(main.getBridge().getWebView()).getLastLoadedUrl());
    // The host area's id is NETWORK_APP with "-host" appended, here "ruready-host".
    assertEquals("ruready-host", NetworkMode.appId);
    Web.call("AppShell", "switchMode", new JSONObject().put("host", false));
    assertEquals("https://app.example/", shadowOf(main.getBridge().getWebView()).getLastLoadedUrl());
    assertEquals("ruready", NetworkMode.appId);
    assertEquals("Choose an app mode", Web.error(Web.call("AppShell", "switchMode", new JSONObject())));
    // An open call, set as CallMediaPlugin.pending, makes switchMode refuse.
    CallMediaPlugin.pending = new CallMediaPlugin.Session("a", "b", "audio");
    assertEquals("End your call before switching modes",
      Web.error(Web.call("AppShell", "switchMode", new JSONObject().put("host", true))));
  }

  @Test public void googleSignInOpensTheBrowserAndHandsBackTheProofOnce() throws Exception {
    String auth = "https://accounts.google.com/o/oauth2/v2/auth?client_id=x";
    assertTrue(Web.call("AppShell", "openGoogle", new JSONObject().put("url", auth)).getBoolean("success"));
    assertEquals(auth, shadowOf(main).getNextStartedActivity().getDataString());
    assertEquals("Invalid Google sign-in destination",
      Web.error(Web.call("AppShell", "openGoogle", new JSONObject().put("url", "https://evil.example/o/oauth2/v2/auth"))));
    // The flow value has the form of a UUID, and the proof is 64 hex characters.
    String flow = "0123abcd-0123-abcd-0123-0123456789ab";
    String proof = "ab".repeat(32);
    // Delivering the return link through newIntent reaches AppShellPlugin.googleReturn via
    // MainActivity.onNewIntent.
    Web.controller.newIntent(new Intent(Intent.ACTION_VIEW,
      Uri.parse("ruready://google-return?flow=" + flow + "&proof=" + proof)));
    JSONObject id = new JSONObject().put("id", flow);
    assertEquals(proof, Web.call("AppShell", "googleCompletion", id).getJSONObject("data").getString("proof"));
    // The second read returns no proof, because the proof is consumed on first delivery.
    assertFalse(Web.call("AppShell", "googleCompletion", id).getJSONObject("data").has("proof"));
  }

  @Test public void sessionVaultKeepsOneTokenPerArea() throws Exception {
    String token = "session-token-0123456789";
    assertTrue(Web.call("SessionVault", "get", new JSONObject()).getJSONObject("data").isNull("token"));
    // "short" is refused, while the 24-character token on the next line is accepted.
    assertEquals("Invalid session token", Web.error(Web.call("SessionVault", "set", new JSONObject().put("token", "short"))));
    Web.call("SessionVault", "set", new JSONObject().put("token", token));
    assertEquals(token, Web.call("SessionVault", "get", new JSONObject()).getJSONObject("data").getString("token"));
    String guest = Web.call("SessionVault", "guestKey", new JSONObject()).getJSONObject("data").getString("key");
    // The guest key is 64 lowercase hex characters and stays the same on a repeated call.
    assertTrue(guest.matches("[a-f0-9]{64}"));
    assertEquals(guest, Web.call("SessionVault", "guestKey", new JSONObject()).getJSONObject("data").getString("key"));

    Web.call("AppShell", "switchMode", new JSONObject().put("host", true));
    // The host area starts with its own empty token slot, and guest keys are refused there.
    assertTrue(Web.call("SessionVault", "get", new JSONObject()).getJSONObject("data").isNull("token"));
    assertEquals("Guest access belongs to the user area", Web.error(Web.call("SessionVault", "guestKey", new JSONObject())));
    Web.call("AppShell", "switchMode", new JSONObject().put("host", false));
    Web.call("SessionVault", "clear", new JSONObject());
    assertTrue(Web.call("SessionVault", "get", new JSONObject()).getJSONObject("data").isNull("token"));
  }

  @Test public void appModeRules() {
    // An explicit port 443 is accepted, while a different path, user info or plain http is
    // refused.
    assertTrue(AppModePolicy.trusted("https://app.example:443/host/"));
    assertFalse(AppModePolicy.trusted("https://app.example/other"));
    assertFalse(AppModePolicy.trusted("https://user@app.example/"));
    assertFalse(AppModePolicy.trusted("http://app.example/"));
    NetworkMode.page(Uri.parse("https://app.example/host/"));
    assertEquals("ruready-host", NetworkMode.appId);
    // A page AppModePolicy refuses leaves appId unchanged, so it stays "ruready-host".
    NetworkMode.page(Uri.parse("https://app.example.evil/"));
    assertEquals("ruready-host", NetworkMode.appId);
    // With no path, the page is not "/host/", so appId returns to the user area.
    NetworkMode.page(Uri.parse("https://app.example"));
    assertEquals("ruready", NetworkMode.appId);
    assertTrue(HostedOrigin.app(Uri.parse("https://app.example/any/path?x=1")));
    assertFalse(HostedOrigin.app(Uri.parse("https://app.example:8443/")));
    assertFalse(HostedOrigin.app(Uri.parse("https://me@app.example/")));
    assertFalse(HostedOrigin.app(Uri.parse("https://app.example.evil/")));
    // A null Uri yields false rather than throwing.
    assertNotEquals(true, HostedOrigin.app(null));
  }
}
