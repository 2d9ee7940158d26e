/*
 * Capacitor plugin that starts BrowserCheckoutActivity for one order at a time and resolves the
 * call with verified or pending when that activity returns. busy is set before launch and cleared
 * either in the activity callback or when the launch throws.
 */
package com.sollarel.ruready.hybrid;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BrowserCheckout")
public class BrowserCheckoutPlugin extends Plugin {
  /**
   * Per-plugin-instance flag that rejects a second checkout while one is open.
   */
  private boolean busy;

  @PluginMethod
  public synchronized void open(PluginCall call) {
    String order = call.getString("orderId", "");
    String token = call.getString("accessToken", "");
    if (busy) {
      call.reject("Checkout is already open");
      return;
    }
    // The order must be a lowercase UUID and the token 20 to 4096 characters long, so the
    // activity's own checks will also pass.
    if (!order.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
      || token.length() < 20 || token.length() > 4096) {
      call.reject("Invalid checkout session");
      return;
    }
    busy = true;
    try {
      startActivityForResult(call, new Intent(getContext(), BrowserCheckoutActivity.class)
        .putExtra("order", order)
        .putExtra("token", token), "completed");
    } catch (Exception error) {
      busy = false;
      call.reject("Checkout could not open");
    }
  }

  @ActivityCallback
  private void completed(PluginCall call, ActivityResult result) {
    busy = false;
    // busy is cleared before this check, so a lost call does not leave checkout blocked.
    if (call == null) return;
    JSObject value = new JSObject();
    value.put("status", result.getResultCode() == Activity.RESULT_OK ? "verified" : "pending");
    call.resolve(value);
  }
}
