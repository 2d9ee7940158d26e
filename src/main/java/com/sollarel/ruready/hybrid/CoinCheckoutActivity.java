/*
 * Runs one Razorpay checkout for an order passed in the intent extras and reports the outcome as
 * the activity result. onCreate validates the extras and then opens the checkout. The library
 * calls back onPaymentSuccess or onPaymentError. Those set RESULT_OK with the payment, order and
 * signature extras, or RESULT_CANCELED, and then finish.
 */
package com.sollarel.ruready.hybrid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import org.json.JSONObject;

public class CoinCheckoutActivity extends Activity implements PaymentResultWithDataListener {
  private String order;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    order = getIntent().getStringExtra("order");
    String key = getIntent().getStringExtra("key");
    int amount = getIntent().getIntExtra("amount", 0);
    if (order == null || !order.matches("order_[a-zA-Z0-9]{1,80}") || key == null
      || !key.matches("rzp_(test|live)_[a-zA-Z0-9]{1,80}") || amount < 1 || amount > 500000) {
      finish();
      return;
    }
    // With saved state present no checkout is opened, so a recreated instance does not show a
    // second payment sheet.
    if (saved != null) return;
    try {
      Checkout checkout = new Checkout();
      checkout.setKeyID(key);
      JSONObject options = new JSONObject();
      options.put("name", "RuReady");
      options.put("description", "Coin recharge");
      options.put("currency", "INR");
      options.put("amount", amount);
      options.put("order_id", order);
      options.put("theme", new JSONObject().put("color", "#C99D53"));
      checkout.open(this, options);
    } catch (Exception e) {
      setResult(Activity.RESULT_CANCELED);
      finish();
    }
  }

  @Override public void onPaymentSuccess(String paymentId, PaymentData data) {
    // A success counts only when the returned order matches the one opened here and the payment id
    // and 64-hex-digit signature have the expected shapes; anything else is reported as a cancel.
    if (data == null || !order.equals(data.getOrderId()) || paymentId == null
      || !paymentId.matches("pay_[a-zA-Z0-9]{1,80}") || data.getSignature() == null
      || !data.getSignature().matches("[a-fA-F0-9]{64}")) {
      setResult(Activity.RESULT_CANCELED);
      finish();
      return;
    }
    setResult(Activity.RESULT_OK, new Intent()
      .putExtra("payment", paymentId)
      .putExtra("order", data.getOrderId())
      .putExtra("signature", data.getSignature()));
    finish();
  }

  @Override public void onPaymentError(int code, String response, PaymentData data) {
    setResult(Activity.RESULT_CANCELED);
    finish();
  }
}
