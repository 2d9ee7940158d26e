package com.sollarel.ruready.hybrid;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppShell")
public class AppShellPlugin extends Plugin {
  private static String googleFlow;
  private static String googleProof;

  static synchronized void googleReturn(Intent intent) {
    if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
      Uri value = intent.getData();
      if (!"ruready".equals(value.getScheme()) || !"google-return".equals(value.getHost())) return;
      String flow = value.getQueryParameter("flow");
      String proof = value.getQueryParameter("proof");
      // The flow must be 36 characters of lowercase hex or hyphens, which is UUID length, and the
      // proof must be 64 lowercase hex characters.
      if (flow != null && flow.matches("[a-f0-9-]{36}") && proof != null && proof.matches("[a-f0-9]{64}")) {
        googleFlow = flow;
        googleProof = proof;
      }
    }
  }

  @PluginMethod
  public synchronized void googleCompletion(PluginCall call) {
    JSObject value = new JSObject();
    // The static flow state is shared with googleReturn, which locks on the class.
    synchronized (AppShellPlugin.class) {
      // The proof is returned only once: a matching id consumes and clears the pair. Otherwise the
      // call resolves with an empty object.
      if ("ruready".equals(NetworkMode.appId) && googleFlow != null && googleFlow.equals(call.getString("id"))) {
        value.put("proof", googleProof);
        googleFlow = null;
        googleProof = null;
      }
    }
    call.resolve(value);
  }

  @PluginMethod
  public void switchMode(PluginCall call) {
    // Refuses while any call is pending, active or ringing.
    if (CallMediaPlugin.pending != null || CallMediaPlugin.active != null || RingingActivity.active != null) {
      call.reject("End your call before switching modes");
      return;
    }
    Boolean host = call.getBoolean("host");
    if (host == null) {
      call.reject("Choose an app mode");
      return;
    }
    getActivity().runOnUiThread(() -> {
      String page = host ? "https://app.example/host/" : "https://app.example/";
      NetworkMode.page(Uri.parse(page));
      call.resolve();
      getBridge().getWebView().loadUrl(page);
    });
  }

  @PluginMethod
  public void openGoogle(PluginCall call) {
    Uri value = Uri.parse(call.getString("url", ""));
    // Only an https link to the Google OAuth authorization path is opened, and only when the app
    // id is ruready.
    if (!"ruready".equals(NetworkMode.appId) || !"https".equals(value.getScheme())
      || !"accounts.google.com".equals(value.getHost()) || !"/o/oauth2/v2/auth".equals(value.getPath())) {
      call.reject("Invalid Google sign-in destination");
      return;
    }
    try {
      getActivity().startActivity(new Intent(Intent.ACTION_VIEW, value));
      call.resolve();
    } catch (Exception error) {
      call.reject("Install a browser to use Google sign-in");
    }
  }

  @PluginMethod
  public void ready(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // Resolves even when the host activity is not MainActivity; the startup screen is then left
      // alone.
      if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).dismissStartup();
      call.resolve();
    });
  }
}
