/*
 * Shows a WebView checkout for a TEST order and polls a backend until the order is reported paid.
 * onCreate checks the order id and bearer token and builds the UI. On the single network thread it
 * then asks the backend for the destination URL. Once CheckoutDestination.allowed accepts that
 * URL, loadCheckout opens it and polling starts. poll posts a sync request, re-arms itself every 6
 * seconds while the activity is resumed, and finishes with RESULT_OK on paid; non-https
 * navigations go through handoff to an external app, and onDestroy stops the loop and clears the
 * token.
 */
package com.sollarel.ruready.hybrid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class HostedCheckoutActivity extends Activity {
  private WebView web;
  private TextView status;
  private LinearLayout content;
  /**
   * UI-thread handler that schedules tick; onPause, onResume and onDestroy remove its callbacks so
   * that duplicate poll loops do not pile up.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * One worker thread serialises the initial lookup and every sync request; shutdownNow in
   * onDestroy interrupts it.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private String order;
  private String token;
  private String checkout;
  private long openedAt;
  /**
   * Time of the last finger lift on the WebView; a navigation within 2 seconds of it counts as
   * user-initiated.
   */
  private long lastTap;
  /**
   * active mirrors the resumed state, ready is set once the destination is loaded, polling keeps
   * sync requests from overlapping, and stopped marks destruction so that late UI callbacks do
   * nothing.
   */
  private boolean active;
  private boolean ready;
  private boolean polling;
  private boolean stopped;

  private final Runnable tick = this::poll;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    getWindow().setStatusBarColor(0xFF11110E);
    getWindow().setNavigationBarColor(0xFF11110E);
    order = getIntent().getStringExtra("order");
    token = getIntent().getStringExtra("token");
    // A recreation in the same process, e.g. after a rotation, takes the token that the first
    // instance kept through onRetainNonConfigurationInstance.
    if (token == null) token = (String) getLastNonConfigurationInstance();
    openedAt = System.currentTimeMillis();
    // The order must be 36 characters of lowercase hex and dashes, the length of a UUID string;
    // HostedCheckoutPlugin checks the exact UUID shape before launching.
    if (order == null || !order.matches("[a-f0-9-]{36}") || token == null
        || token.length() < 20) {
      finish();
      return;
    }
    // From here the token lives only in the field, which onDestroy clears, and in what
    // onRetainNonConfigurationInstance hands to a recreated instance.
    getIntent().removeExtra("token");

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xFF11110E);
    root.setFitsSystemWindows(true);
    setContentView(root);

    LinearLayout bar = new LinearLayout(this);
    bar.setPadding(12, 8, 12, 8);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    root.addView(bar);
    Button close = new Button(this);
    close.setText("Close");
    close.setOnClickListener(v -> finish());
    bar.addView(close);
    TextView title = new TextView(this);
    title.setText("RuReady · TEST checkout");
    title.setTextColor(0xFFF2CF8B);
    title.setPadding(12, 0, 12, 0);
    bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Button browser = new Button(this);
    browser.setText("Use browser");
    browser.setOnClickListener(v -> {
      if (checkout != null) CheckoutBrowser.open(this, Uri.parse(checkout));
    });
    bar.addView(browser);

    status = new TextView(this);
    status.setText("Preparing test checkout…");
    status.setTextColor(0xFFF4F0E6);
    status.setPadding(20, 12, 20, 12);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    root.addView(status);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    // The lookup runs off the UI thread; anything other than a 200 JSON reply with allowed true
    // and an acceptable openUrl lands in the catch and leaves only the explanatory status.
    network.execute(() -> {
      try {
        JSONObject resolved = request("GET", "/orders/" + order + "/embedded-test");
        String destination = resolved.optString("openUrl");
        if (!resolved.optBoolean("allowed") || !CheckoutDestination.allowed(destination)) {
          throw new Exception();
        }
        runOnUiThread(() -> {
          // Drops the result if the activity was destroyed while the request was in flight.
          if (stopped) return;
          checkout = destination;
          ready = true;
          loadCheckout();
          handler.post(tick);
        });
      } catch (Exception e) {
        runOnUiThread(() -> status.setText("This experimental checkout is available only for eligible TEST orders. Close and use the supported browser checkout instead."));
      }
    });
  }

  private void loadCheckout() {
    web = new WebView(this);
    content.addView(web, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setGeolocationEnabled(false);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.setSafeBrowsingEnabled(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
    // Returning false lets the WebView still handle the touch; the listener only records when a
    // touch ended.
    web.setOnTouchListener((v, event) -> {
      if (event.getActionMasked() == MotionEvent.ACTION_UP) {
        lastTap = System.currentTimeMillis();
      }
      return false;
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onPermissionRequest(PermissionRequest request) {
        // Every web permission request, such as camera or microphone, is denied.
        request.deny();
      }
    });

    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String value = uri.toString();
        // Reaching the return page in the main frame hides the WebView and polls at once instead
        // of waiting out the 6-second delay; removing tick first avoids a second queued poll.
        if (PaymentIntentPolicy.returnPage(value) && request.isForMainFrame()) {
          view.stopLoading();
          view.setVisibility(View.GONE);
          status.setText("Verifying payment with RuReady…");
          handler.removeCallbacks(tick);
          handler.post(tick);
          return true;
        }
        // Ordinary https navigation stays in the WebView; any other scheme is blocked in subframes
        // and handed off only from the main frame.
        if ("https".equals(uri.getScheme())) return false;
        if (!request.isForMainFrame()) return true;
        // A navigation without a reported gesture still counts as user-initiated if it follows a
        // tap within 2 seconds; otherwise handoff asks for confirmation first.
        boolean gesture = request.hasGesture() || System.currentTimeMillis() - lastTap < 2000;
        handoff(value, gesture);
        return true;
      }

      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler,
          SslError error) {
        // The load is cancelled on any certificate error; no branch proceeds.
        handler.cancel();
        status.setText("Secure connection failed. Close checkout or use the browser option.");
      }

      @Override public void onReceivedError(WebView view, WebResourceRequest request,
          WebResourceError error) {
        if (request.isForMainFrame()) {
          status.setText("Checkout could not load. Try the browser option; do not pay twice if debited.");
        }
      }
    });
    status.setText("Experimental TEST flow · No real money · Payment verified by RuReady");
    web.loadUrl(checkout);
  }

  private void handoff(String value, boolean userInitiated) {
    try {
      Uri target;
      // For an intent: URI only its data Uri is kept, so extras, component or package in the URI
      // never reach the Intent built below.
      if (value.startsWith("intent:")) {
        target = Intent.parseUri(value, Intent.URI_INTENT_SCHEME).getData();
      } else {
        target = Uri.parse(value);
      }
      if (target == null || !PaymentIntentPolicy.paymentData(target.toString())) {
        status.setText("This checkout link is unsupported here. Try Use browser.");
        return;
      }
      Intent i = new Intent(Intent.ACTION_VIEW, target);
      i.addCategory(Intent.CATEGORY_BROWSABLE);
      Runnable launch = () -> {
        try {
          startActivity(i);
        } catch (Exception e) {
          status.setText("No compatible UPI app found. Install a UPI app or choose another payment method.");
        }
      };
      if (userInitiated) {
        launch.run();
      } else {
        new AlertDialog.Builder(this)
          .setTitle("Open UPI app?")
          .setMessage("Continue this test payment in a compatible payment app.")
          .setPositiveButton("Continue", (d, w) -> launch.run())
          .setNegativeButton("Cancel", null)
          .show();
      }
    } catch (Exception e) {
      status.setText("Payment app could not open. Try Use browser.");
    }
  }

  /**
   * Sends an authenticated request to the backend and parses a 200 reply as JSON, with 10-second
   * connect and read timeouts. Redirects are not followed, so a 3xx reply counts as a failure.
   */
  private JSONObject request(String method, String path) throws Exception {
    HttpsURLConnection c =
      (HttpsURLConnection) new URL("https://checkout-service.example/api" + path).openConnection();
    c.setRequestMethod(method);
    c.setConnectTimeout(10000);
    c.setReadTimeout(10000);
    c.setInstanceFollowRedirects(false);
    c.setRequestProperty("X-Ruready-App", NetworkMode.appId);
    c.setRequestProperty("Authorization", "Bearer " + token);
    c.setRequestProperty("Accept", "application/json");
    try {
      if ("POST".equals(method)) {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
      }
      if (c.getResponseCode() != 200) throw new Exception();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      InputStream in = c.getInputStream();
      byte[] buffer = new byte[2048];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
        // The body is capped near 32 KB: with full 2048-byte reads, a 40000-byte reply throws on
        // the seventeenth chunk, when the buffer reaches 34816 bytes.
        if (out.size() > 32768) throw new Exception();
      }
      return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
    } finally {
      c.disconnect();
    }
  }

  private void poll() {
    // Returns early while the activity is paused, not yet ready, destroyed or already waiting on a
    // request, so at most one sync is in flight.
    if (stopped || !active || !ready || polling) return;
    // Ten minutes after onCreate the loop ends, because this branch does not re-arm tick.
    if (System.currentTimeMillis() - openedAt > 600000) {
      status.setText("Verification is taking longer. Close and refresh your wallet; the server will keep checking.");
      return;
    }
    polling = true;
    network.execute(() -> {
      try {
        JSONObject result = request("POST", "/orders/" + order + "/sync");
        String outcome = result.optString("status");
        runOnUiThread(() -> {
          if (stopped) return;
          if ("paid".equals(outcome)) {
            setResult(Activity.RESULT_OK);
            finish();
          } else if ("failed".equals(outcome) || "refunded".equals(outcome)) {
            if (web != null) web.setVisibility(View.GONE);
            status.setText("Payment is not confirmed. Close checkout and refresh your wallet before trying again.");
          }
        });
      } catch (Exception ignored) {
      } finally {
        // Clearing polling and re-arming happen back on the UI thread, so the flags are only
        // touched there; the next poll is 6 seconds later and is scheduled only while resumed.
        runOnUiThread(() -> {
          polling = false;
          if (!stopped && active) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, 6000);
          }
        });
      }
    });
  }

  @Override protected void onResume() {
    super.onResume();
    active = true;
    if (web != null) web.onResume();
    handler.removeCallbacks(tick);
    // Once the destination is ready, resuming restarts polling at once, after any pending tick has
    // been removed.
    if (ready) handler.post(tick);
  }

  @Override public Object onRetainNonConfigurationInstance() {
    return token;
  }

  @Override protected void onPause() {
    active = false;
    handler.removeCallbacks(tick);
    if (web != null) web.onPause();
    super.onPause();
  }

  @Override public void onBackPressed() {
    // Back asks before closing; closing finishes without setting a result, so the caller sees
    // RESULT_CANCELED.
    new AlertDialog.Builder(this)
      .setTitle("Close checkout?")
      .setMessage("Any completed payment will still be verified. Do not pay again if already debited.")
      .setPositiveButton("Close", (d, w) -> finish())
      .setNegativeButton("Stay", null)
      .show();
  }

  @Override protected void onDestroy() {
    // stopped is set first so that UI callbacks already queued by the worker return without
    // touching destroyed views.
    stopped = true;
    token = null;
    handler.removeCallbacksAndMessages(null);
    network.shutdownNow();
    if (web != null) {
      web.stopLoading();
      content.removeView(web);
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }
}
