/*
 * Exposes a Capacitor method that validates a Razorpay order sent from JavaScript and launches
 * CoinCheckoutActivity for it. The call resolves with the payment id, order id and signature that
 * the activity returns, or is rejected. The busy flag allows only one open checkout at a time:
 * open sets it before launching, and completed or a failed launch clears it.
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

@CapacitorPlugin(name = "CoinCheckout")
public class CoinCheckoutPlugin extends Plugin {
  private boolean busy;

  @PluginMethod
  public synchronized void open(PluginCall call) {
    if (busy) {
      call.reject("A payment is already open");
      return;
    }
    String order = call.getString("providerOrderId", "");
    String key = call.getString("keyId", "");
    // Missing values default to an empty string and 0, which the checks below reject; the amount
    // is in paise, so the cap of 500000 allows at most 5000 rupees.
    Integer amount = call.getInt("amountPaise", 0);
    if (!order.matches("order_[a-zA-Z0-9]{1,80}")
      || !key.matches("rzp_(test|live)_[a-zA-Z0-9]{1,80}")
      || amount < 1 || amount > 500000 || !"INR".equals(call.getString("currency", ""))) {
      call.reject("Invalid checkout order");
      return;
    }
    busy = true;
    Intent i = new Intent(getContext(), CoinCheckoutActivity.class)
      .putExtra("order", order)
      .putExtra("key", key)
      .putExtra("amount", amount);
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
    // With no call left to answer, only the busy flag is cleared.
    if (call == null) return;
    Intent data = result.getData();
    if (result.getResultCode() != Activity.RESULT_OK || data == null) {
      call.reject("Checkout closed or failed. If debited, coins will appear after verification.");
      return;
    }
    JSObject response = new JSObject();
    response.put("paymentId", data.getStringExtra("payment"));
    response.put("orderId", data.getStringExtra("order"));
    response.put("signature", data.getStringExtra("signature"));
    call.resolve(response);
  }
}
