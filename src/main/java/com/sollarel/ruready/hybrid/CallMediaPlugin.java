/*
 * Lets the web layer open, end and recharge a native call. start validates the request, puts a
 * Session in the static pending slot and opens RingingActivity; closed clears both slots when that
 * activity returns. The static pending and active fields are shared with the call screens and act
 * as a one-call-at-a-time lock. instance lets native code ask the page for a recharge session,
 * which the page hands back through rechargeSession.
 */
package com.sollarel.ruready.hybrid;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CallMedia")
public class CallMediaPlugin extends Plugin {
  /**
   * Volatile because both the plugin's call thread and the activities' UI threads read and write
   * them.
   */
  static volatile Session pending;
  static volatile CallActivity active;

  /**
   * Set in load; null until the plugin has loaded.
   */
  private static CallMediaPlugin instance;

  @Override
  public void load() {
    instance = this;
  }

  /**
   * Returns true once the event is scheduled, not once the page handles it; the event is
   * dispatched only if the WebView's current URL passes HostedOrigin.app.
   */
  static boolean requestRechargeSession() {
    CallMediaPlugin host = instance;
    if (host == null || host.getActivity().isFinishing()) return false;
    host.getActivity().runOnUiThread(() -> {
      WebView webView = host.getBridge().getWebView();
      Uri current = webView.getUrl() == null ? null : Uri.parse(webView.getUrl());
      if (current != null && HostedOrigin.app(current)) {
        webView.evaluateJavascript(
          "window.dispatchEvent(new Event('ruready:call-recharge'));", null);
      }
    });
    return true;
  }

  @PluginMethod
  public void rechargeSession(PluginCall call) {
    // An absent token arrives as an empty string; checking it is left to receiveRechargeSession.
    String token = call.getString("accessToken", "");
    CallActivity activeCall = active;
    if (activeCall == null) {
      call.reject("Call is no longer open");
      return;
    }
    activeCall.runOnUiThread(() -> {
      // The call resolves only after the token has reached the call screen on its UI thread.
      activeCall.receiveRechargeSession(token);
      call.resolve();
    });
  }

  @PluginMethod
  public synchronized void start(PluginCall call) {
    String id = call.getString("callId", "");
    String accessToken = call.getString("accessToken", "");
    String type = call.getString("type", "");
    String apiUrl = call.getString("apiUrl");
    // The id must be 36 hex digits or hyphens, the token 20 to 8192 characters, and the type audio
    // or video; anything else is rejected before the static slots are touched.
    if (
      !"https://app.example/api".equals(apiUrl)
      || !id.matches("[a-fA-F0-9-]{36}")
      || accessToken.length() < 20
      || accessToken.length() > 8192
      || (!type.equals("audio") && !type.equals("video"))
    ) {
      call.reject("Invalid call request");
      return;
    }
    // start is synchronized, so two concurrent starts cannot both pass this check.
    if (pending != null || active != null || RingingActivity.active != null) {
      call.reject("A call is already open");
      return;
    }
    pending = new Session(
      id, accessToken, type, Boolean.TRUE.equals(
        call.getBoolean("incoming", false)), "");
    Intent intent = new Intent(getContext(), RingingActivity.class);
    try {
      // The call stays open until RingingActivity returns, and then closed resolves it with ended:
      // true.
      startActivityForResult(call, intent, "closed");
    } catch (Exception ignored) {
      // Clearing the slot keeps a failed launch from blocking later calls.
      pending = null;
      call.reject("Could not open the call");
    }
  }

  /**
   * Runs when RingingActivity returns, whatever its result; the saved call can be null, in which
   * case only the slots are cleared.
   */
  @ActivityCallback
  private void closed(PluginCall call, ActivityResult result) {
    pending = null;
    active = null;
    if (call != null) {
      JSObject response = new JSObject();
      response.put("ended", true);
      call.resolve(response);
    }
  }

  @PluginMethod
  public void end(PluginCall call) {
    RingingActivity ringing = RingingActivity.active;
    if (ringing != null) ringing.runOnUiThread(ringing::endCall);
    CallActivity activeCall = active;
    if (activeCall != null) {
      activeCall.runOnUiThread(activeCall::endCall);
    }
    // Drops any session that no call screen has taken yet.
    pending = null;
    // Resolve only after both call screens have closed so the next call cannot start early.
    Handler handler = new Handler(Looper.getMainLooper());
    long deadline = SystemClock.elapsedRealtime() + 3000;
    // Polls every 50 ms on the main thread; if the screens close after 200 ms, the call resolves
    // on about the fifth check, and past 3000 ms it is rejected instead.
    handler.post(new Runnable() {
      @Override public void run() {
        if (active == null && RingingActivity.active == null) call.resolve();
        else if (SystemClock.elapsedRealtime() > deadline)
          call.reject("Previous call is still closing");
        else handler.postDelayed(this, 50);
      }
    });
  }

  @PluginMethod
  public void alertSettings(PluginCall call) {
    // Only Android 14 and later have this permission check; older versions resolve at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      NotificationManager manager =
        getContext().getSystemService(NotificationManager.class);
      if (!manager.canUseFullScreenIntent()) {
        getActivity().startActivity(new Intent(
          Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          Uri.parse("package:" + getContext().getPackageName())));
      }
    }
    // Resolves immediately, without waiting for the user to come back from settings.
    call.resolve();
  }


  /**
   * Per-call data shared by the plugin and the call screens; ringToken and mediaGrant are volatile
   * because they can change after creation.
   */
  static final class Session {
    final String id;
    /**
     * Takes NetworkMode.appId as it is when the session is created.
     */
    final String appId = NetworkMode.appId;
    final String accessToken;
    final String type;
    volatile String ringToken;
    volatile String mediaGrant = "";
    String peerName = "";
    final boolean incoming;

    /**
     * Non-incoming session with an empty ring token.
     */
    Session(String id, String accessToken, String type) {
      this(id, accessToken, type, false, "");
    }

    Session(
      String id, String accessToken, String type,
      boolean incoming, String ringToken
    ) {
      this.id = id;
      this.accessToken = accessToken;
      this.type = type;
      this.incoming = incoming;
      this.ringToken = ringToken;
    }

  }
}
