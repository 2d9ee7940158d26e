/*
 * Gives the Capacitor web layer an open method that starts WebCheckoutActivity for one order and
 * resolves the call with verified or pending when the activity returns. The busy flag allows one
 * checkout at a time and is cleared in the activity callback or when the launch fails.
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

@CapacitorPlugin(name = "WebCheckout")
public class WebCheckoutPlugin extends Plugin {
  private boolean busy;

  @PluginMethod public synchronized void open(PluginCall call) {
    String order = call.getString("orderId", "");
    String token = call.getString("accessToken", "");
    if (busy) {
      call.reject("Checkout is already open");
      return;
    }
    // Applies the same UUID and token-length rules as the activity, so bad input is rejected with
    // a message here instead of the activity simply finishing.
    if (!order.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}") ||
        token.length() < 20 || token.length() > 4096) {
      call.reject("Invalid checkout session");
      return;
    }
    busy = true;
    try {
      Intent intent = new Intent(getContext(), WebCheckoutActivity.class)
          .putExtra("order", order)
          .putExtra("token", token);
      startActivityForResult(call, intent, "completed");
    } catch (Exception e) {
      busy = false;
      call.reject("Checkout could not open");
    }
  }

  @ActivityCallback private void completed(PluginCall call, ActivityResult result) {
    busy = false;
    // busy is cleared even when no saved call remains to resolve.
    if (call == null) return;
    JSObject value = new JSObject();
    // Any result other than RESULT_OK, including closing the page or a load error, is reported as
    // pending, not as a failure.
    value.put("status", result.getResultCode() == Activity.RESULT_OK ? "verified" : "pending");
    call.resolve(value);
  }
}
