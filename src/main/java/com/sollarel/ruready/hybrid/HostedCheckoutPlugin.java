/*
 * Capacitor method that validates an order UUID and an access token sent from JavaScript and
 * launches HostedCheckoutActivity with them. When the activity returns, the call resolves with
 * status verified for RESULT_OK and pending for any other result, so a closed checkout is not an
 * error.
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

@CapacitorPlugin(name = "HostedCheckout")
public class HostedCheckoutPlugin extends Plugin {
  private boolean busy;

  @PluginMethod
  public synchronized void open(PluginCall call) {
    String order = call.getString("orderId", "");
    String token = call.getString("accessToken", "");
    if (busy) {
      call.reject("Checkout is already open");
      return;
    }
    if (!order.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
        || token.length() < 20 || token.length() > 4096) {
      call.reject("Invalid checkout session");
      return;
    }
    // busy stays set until completed runs or the launch throws, so a second open is rejected in
    // the meantime.
    busy = true;
    Intent i = new Intent(getContext(), HostedCheckoutActivity.class)
      .putExtra("order", order)
      .putExtra("token", token);
    try {
      startActivityForResult(call, i, "completed");
    } catch (Exception e) {
      busy = false;
      call.reject("Checkout could not open");
    }
  }

  @ActivityCallback
  private void completed(PluginCall call, ActivityResult result) {
    busy = false;
    if (call == null) return;
    JSObject response = new JSObject();
    response.put("status", result.getResultCode() == Activity.RESULT_OK
      ? "verified" : "pending");
    call.resolve(response);
  }
}
