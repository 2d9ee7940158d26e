/*
 * Sends plugin calls into MainActivity's Capacitor bridge as JSON messages, as the web layer does,
 * and collects each reply by watching the JavaScript the bridge evaluates in its WebView. Only the
 * until loop runs the main looper and moves the clock, so reply, started and every other wait go
 * through it. Screen helpers walk the visible view tree to read text, find buttons and open the
 * activity a screen started. All state is static: start resets it, and main must be set before
 * send or any screen read.
 */
package com.sollarel.ruready.hybrid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.Button;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/** Drives the app like its web layer: plugin calls through the bridge, replies read back from the WebView. */
final class Web {
  static ActivityController<MainActivity> controller;
  static MainActivity main;
  /**
   * Replies keyed by callbackId; until fills the map and reply removes each entry as it is read.
   */
  private static final Map<String, JSONObject> replies = new HashMap<>();
  /**
   * The last reply script already parsed, so the same script is not stored twice.
   */
  private static String seen;

  /** MainActivity as the launcher starts it, with the device stand-ins Robolectric lacks. */
  static MainActivity start() {
    // Reports a WebView package to the app, installs the key store, sets the network app id and
    // clears static call state left by earlier tests before launching.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "124.0.6367.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    stub.FakeAndroidKeyStore.install();
    NetworkMode.appId = BuildConfig.NETWORK_APP;
    CallMediaPlugin.pending = null;
    CallMediaPlugin.active = null;
    RingingActivity.active = null;
    replies.clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    return main = controller.get();
  }

  static String send(String plugin, String method, JSONObject options) throws Exception {
    // The androidBridge interface is where the web layer posts its plugin messages.
    MessageHandler handler = (MessageHandler) shadowOf(main.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    // nanoTime gives each message its own callback id within the run.
    String id = "cb" + System.nanoTime();
    handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
      .put("methodName", method).put("options", options).toString());
    return id;
  }

  /** The reply: {success, data} or {success: false, error: {message}}. */
  static JSONObject reply(String id) {
    until(() -> replies.containsKey(id));
    // Removed on read, so each callback id can be read only once.
    return replies.remove(id);
  }

  static JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    return reply(send(plugin, method, options));
  }

  static String error(JSONObject reply) {
    // Null on success, otherwise the error's message.
    return reply.optBoolean("success") ? null : reply.optJSONObject("error").optString("message");
  }

  /** Runs the main looper one task at a time, moving its clock on while it waits for other threads. */
  static void until(BooleanSupplier done) {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // A 15-second wall-clock deadline; the test fails if done never holds.
    long deadline = System.currentTimeMillis() + 15000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) fail("timed out");
      // Pending work runs one task per pass, so done is checked after each task.
      if (!looper.isIdle()) looper.runOneTask();
      else {
        try { Thread.sleep(2); } catch (InterruptedException e) { throw new AssertionError(e); }
        // When the looper is idle, a short real sleep lets other threads progress; if it is still
        // idle, the clock moves 20 ms so delayed tasks come due.
        if (looper.isIdle()) ShadowSystemClock.advanceBy(Duration.ofMillis(20));
      }
      String js = main == null ? null : shadowOf(main.getBridge().getWebView()).getLastEvaluatedJavascript();
      if (js != null && !js.equals(seen) && js.startsWith("window.Capacitor.fromNative(")) {
        seen = js;
        try {
          // The prefix is 28 characters long and the closing parenthesis is dropped, which leaves
          // the reply JSON.
          JSONObject reply = new JSONObject(js.substring(28, js.length() - 1));
          replies.put(reply.getString("callbackId"), reply);
        } catch (Exception e) { throw new AssertionError(e); }
      }
    }
  }

  /** The words on screen: each shown view's text and description. */
  static String shown(Activity activity) {
    StringBuilder out = new StringBuilder();
    // Each visible TextView adds its text and each view adds any content description, one per
    // line.
    walk(activity.getWindow().getDecorView(), view -> {
      if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
      if (view.getContentDescription() != null) out.append(view.getContentDescription()).append('\n');
    });
    return out.toString();
  }

  static Button button(Activity activity, String label) {
    Button button = find(activity, Button.class, view -> label.contentEquals(view.getText()));
    if (button == null) fail("no button " + label + " in " + shown(activity));
    return button;
  }

  static <T extends View> T find(Activity activity, Class<T> type, Predicate<T> match) {
    List<T> found = new ArrayList<>();
    walk(activity.getWindow().getDecorView(), view -> {
      if (type.isInstance(view) && match.test(type.cast(view))) found.add(type.cast(view));
    });
    // The first match in depth-first order, or null.
    return found.isEmpty() ? null : found.get(0);
  }

  /** A navigation as the WebView reports it to its client. */
  static WebResourceRequest navigation(String url, boolean gesture) {
    // A main-frame GET that is not a redirect, with the gesture flag as given.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }

  private static void walk(View view, Consumer<View> visit) {
    // A view that is not VISIBLE is skipped together with all its children.
    if (view.getVisibility() != View.VISIBLE) return;
    visit.accept(view);
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) walk(((ViewGroup) view).getChildAt(index), visit);
    }
  }

  /** The next intent the activity started, once it has started one. */
  static Intent started(Activity from) {
    until(() -> shadowOf(from).peekNextStartedActivity() != null);
    // Takes the intent off the queue, so the next call sees the one after.
    return shadowOf(from).getNextStartedActivity();
  }

  /** Opens the screen that the given activity started next, as the system would. */
  static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
    Intent intent = started(from);
    // Fails unless the intent names the expected class.
    if (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())) {
      fail("did not open " + type.getSimpleName() + ": " + intent);
    }
    // setup drives the new screen through create, start and resume.
    return Robolectric.buildActivity(type, intent).setup();
  }
}
