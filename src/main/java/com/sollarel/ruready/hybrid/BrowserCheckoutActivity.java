/*
 * Screen that hands a recharge checkout off to a browser, or to WebCheckoutActivity, and waits for
 * the order to settle. onCreate checks the order id and token, then fetches the checkout on a
 * single background thread. If the order is already settled it finishes at once; otherwise it
 * opens the permitted checkout URL. Once the browser is open, check polls the order every four
 * seconds, and again each time the user returns from the browser. Polling continues until the
 * order is paid, failed or refunded, or until ten minutes pass. complete returns to MainActivity
 * and sets the result that BrowserCheckoutPlugin reads. onDestroy sets stopped, clears the token
 * and halts both the handler and the executor.
 */
package com.sollarel.ruready.hybrid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class BrowserCheckoutActivity extends Activity {
  /**
   * Main-thread handler that carries only the repeating poll tick.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single worker thread, so the checkout fetch, sync and status requests never run
   * concurrently.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();

  private String order;
  private String token;
  private TextView status;
  private ProgressBar progress;
  /**
   * Set in onDestroy. Main-thread callbacks from the worker check it so that late results are
   * ignored after teardown.
   */
  private boolean stopped;
  private boolean browserOpened;

  /**
   * True while a poll is queued or running. It is cleared on the main thread in the poll's finally
   * block, which stops tick and onResume from starting overlapping polls.
   */
  private boolean polling;
  /**
   * Time, in elapsedRealtime, of the last forced sync. It limits sync POSTs to one per 10 seconds.
   */
  private long lastSync;
  private long openedAt;

  /**
   * Set when the activity pauses after the browser has opened, so onResume can recognise a return
   * from the browser and check at once.
   */
  private boolean pausedForBrowser;

  private final Runnable tick = () -> check(false);

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    getWindow().setStatusBarColor(0xFF11110E);
    getWindow().setNavigationBarColor(0xFF11110E);
    order = getIntent().getStringExtra("order");
    token = getIntent().getStringExtra("token");
    // The token is stripped from the intent after reading, so only the field holds it.
    getIntent().removeExtra("token");
    // A recreated instance (saved not null) is finished because its intent no longer carries the
    // token. The same happens for a non-UUID order or a token shorter than 20 characters.
    if (saved != null || order == null
      || !order.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
      || token == null || token.length() < 20) {
      finish();
      return;
    }
    // Starts the ten-minute polling window that check enforces.
    openedAt = SystemClock.elapsedRealtime();

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(28, 40, 28, 40);
    root.setBackgroundColor(0xFF11110E);
    root.setFitsSystemWindows(true);
    setContentView(root);

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.ruready_symbol);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // Converts 104dp to pixels; at density 3.0 this gives 312 px.
    int size = (int) (104 * getResources().getDisplayMetrics().density);
    root.addView(logo, new LinearLayout.LayoutParams(size, size));

    TextView title = new TextView(this);
    title.setText("Your recharge");
    title.setTextSize(26);
    title.setTextColor(0xFFF4F0E6);
    title.setGravity(Gravity.CENTER);
    title.setPadding(0, 28, 0, 12);
    root.addView(title);

    status = new TextView(this);
    status.setText("Preparing secure checkout…");
    status.setTextSize(16);
    status.setTextColor(0xFFB9B4AA);
    status.setGravity(Gravity.CENTER);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    root.addView(status);

    progress = new ProgressBar(this);
    progress.setIndeterminateTintList(ColorStateList.valueOf(0xFFF2CF8B));
    LinearLayout.LayoutParams ring = new LinearLayout.LayoutParams(48, 48);
    ring.topMargin = 28;
    root.addView(progress, ring);

    Button back = new Button(this);
    back.setText("Back to wallet");
    back.setTextColor(0xFFF2CF8B);
    back.setBackgroundTintList(ColorStateList.valueOf(0xFF29251C));
    back.setOnClickListener(view -> complete(false));
    LinearLayout.LayoutParams buttonSize = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    buttonSize.topMargin = 36;
    root.addView(back, buttonSize);

    network.execute(() -> {
      try {
        JSONObject checkout = request("GET", "/orders/" + order + "/checkout");
        // An order that is already paid, failed or refunded skips the browser entirely, and only
        // paid counts as success.
        if ("paid".equals(checkout.optString("status")) || "failed".equals(checkout.optString("status"))
          || "REFUNDED".equals(checkout.optString("providerStatus"))) {
          runOnUiThread(() -> complete("paid".equals(checkout.optString("status"))));
          return;
        }
        String checkoutUrl = checkout.optString("openUrl");
        // A missing or disallowed openUrl is handled like a failed request and shows the
        // unavailable message.
        if (!CheckoutDestination.allowed(checkoutUrl)) throw new Exception();
        runOnUiThread(() -> openCheckout(checkoutUrl));
      } catch (Exception error) {
        runOnUiThread(() -> {
          if (!stopped) {
            status.setText("Checkout is unavailable. Return to your wallet to check this recharge before trying again.");
            progress.setVisibility(View.GONE);
          }
        });
      }
    });
  }

  private void openCheckout(String destination) {
    if (stopped || isFinishing()) return;
    // Tez URLs go to WebCheckoutActivity. FORWARD_RESULT passes this activity's result target on
    // to it, so the plugin receives that activity's result, and this one finishes.
    if (CheckoutDestination.tezCheckout(destination)) {
      startActivity(new Intent(this, WebCheckoutActivity.class)
        .putExtra("order", order).putExtra("token", token)
        .putExtra("verifiedTezUrl", destination)
        .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
      finish();
      return;
    }
    browserOpened = true;
    status.setText("Confirming payment…");
    CheckoutBrowser.open(this, Uri.parse(destination));
    // A forced first check right after opening, which also triggers a sync.
    check(true);
  }

  private JSONObject request(String method, String path) throws Exception {
    // Each request goes to the fixed API base with the bearer token. Redirects are not followed,
    // so any non-200 response, including a 3xx, throws.
    HttpsURLConnection http = (HttpsURLConnection) new URL("https://app.example/api" + path).openConnection();
    http.setRequestMethod(method);
    http.setConnectTimeout(8000);
    http.setReadTimeout(8000);
    http.setInstanceFollowRedirects(false);
    http.setRequestProperty("X-Ruready-App", NetworkMode.appId);
    http.setRequestProperty("Authorization", "Bearer " + token);
    http.setRequestProperty("Accept", "application/json");
    try {
      // A POST sends an empty JSON object as its body.
      if ("POST".equals(method)) {
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream output = http.getOutputStream()) {
          output.write("{}".getBytes(StandardCharsets.UTF_8));
        }
      }
      if (http.getResponseCode() != 200) throw new Exception();
      try (InputStream input = http.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[2048];
        int count;
        while ((count = input.read(buffer)) != -1) {
          bytes.write(buffer, 0, count);
          // Bodies over 32768 bytes are abandoned. Because the size is checked after each
          // 2048-byte chunk, up to one extra partial chunk can be read before the exception.
          if (bytes.size() > 32768) throw new Exception();
        }
        return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
      }
    } finally {
      http.disconnect();
    }
  }

  private void check(boolean forced) {
    // Does nothing after teardown, while another poll is in flight, or before a browser checkout
    // has been opened.
    if (stopped || polling || !browserOpened) return;
    // Once 10 minutes have passed since onCreate, the tick stops and the spinner hides. Any later
    // calls land here again, so polling does not restart.
    if (SystemClock.elapsedRealtime() - openedAt > 10 * 60 * 1000L) {
      handler.removeCallbacks(tick);
      status.setText("Verification is taking longer. You can return to your wallet; RuReady will keep checking securely.");
      progress.setVisibility(View.GONE);
      return;
    }
    polling = true;
    // Syncs only on forced checks and at most once every 10 seconds. For example, a forced check 6
    // s after the last sync only polls the status. The first forced check always syncs, because
    // lastSync starts at 0.
    boolean sync = forced && SystemClock.elapsedRealtime() - lastSync > 10000;
    if (sync) lastSync = SystemClock.elapsedRealtime();
    network.execute(() -> {
      try {
        if (sync) {
          // Sync failures are ignored so that the status GET still runs.
          try { request("POST", "/orders/" + order + "/sync"); } catch (Exception ignored) {}
        }
        try {
          JSONObject result = request("GET", "/orders/" + order);
          String state = result.optString("status");
          // Terminal states end the screen; any other state just waits for the next tick.
          if ("paid".equals(state) || "failed".equals(state) || "REFUNDED".equals(result.optString("providerStatus"))) {
            runOnUiThread(() -> {
              if (!stopped) complete("paid".equals(state));
            });
          }
        } catch (Exception ignored) {}
      } finally {
        // Runs even after errors. It clears polling and schedules one tick 4 seconds out, and
        // removeCallbacks keeps at most one tick pending.
        runOnUiThread(() -> {
          polling = false;
          if (!stopped) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, 4000);
          }
        });
      }
    });
  }

  private void complete(boolean paid) {
    if (stopped) return;
    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward with the payment-return
    // link instead of stacking a new one.
    startActivity(new Intent(this, MainActivity.class)
      .setAction(Intent.ACTION_VIEW)
      .setData(Uri.parse("ruready://payment-return"))
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    // RESULT_OK is set only for paid; the plugin maps it to verified and anything else to pending.
    setResult(paid ? RESULT_OK : RESULT_CANCELED);
    finish();
  }

  @Override protected void onPause() {
    super.onPause();
    // Only pauses after the browser has opened count, so earlier interruptions do not trigger a
    // check on resume.
    if (browserOpened) pausedForBrowser = true;
  }

  @Override protected void onResume() {
    super.onResume();
    if (browserOpened && pausedForBrowser) {
      pausedForBrowser = false;
      check(true);
    }
  }

  /**
   * Back leaves through complete(false), the same way as the button.
   */
  @Override public void onBackPressed() {
    complete(false);
  }

  @Override protected void onDestroy() {
    // stopped is set first so that callbacks already queued on the main thread see it. shutdownNow
    // attempts to interrupt a running request.
    stopped = true;
    token = null;
    handler.removeCallbacksAndMessages(null);
    network.shutdownNow();
    super.onDestroy();
  }
}
