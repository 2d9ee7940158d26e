/*
 * Runs a payment checkout page inside a WebView for one order and confirms the outcome with the
 * server before reporting success. On create it validates the launch extras, then either loads an
 * already checked tez URL directly or fetches the checkout URL from the order endpoint on a
 * background executor. The WebView client routes navigations: return pages start verification,
 * non-https links are handed to UPI apps as intents, and in tez mode off-origin main-frame loads
 * are blocked. A main-thread Runnable polls the sync endpoint every six seconds while the activity
 * is resumed, and finishes with RESULT_OK once the order reads paid.
 */
package com.sollarel.ruready.hybrid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class WebCheckoutActivity extends Activity {
  /**
   * Main-looper handler that schedules tick, so every poll decision and UI change happens on the
   * main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Single background thread, so the initial checkout fetch and the sync calls run one at a time
   * in submission order; it is shut down in onDestroy.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  /**
   * One shared Runnable instance, so removeCallbacks(tick) cancels any pending poll before a
   * repost and at most one stays scheduled.
   */
  private final Runnable tick = this::poll;
  private WebView web;
  private TextView status;
  private ProgressBar loading;
  private LinearLayout content;
  private String order;
  private String token;
  private String verifiedTezUrl;
  /**
   * Elapsed-realtime start time that poll uses for its ten-minute cutoff; wall-clock changes do
   * not affect it.
   */
  private long openedAt;
  private boolean tez;
  /**
   * True when launched with a tez URL but no order or token; then poll never contacts the server
   * and closing returns to MainActivity.
   */
  private boolean walletChecksPayment;
  /**
   * Time of the last finger lift on the WebView, or 0 when unset or already used by a launch.
   */
  private long lastTap;
  /**
   * stopped is set only in onDestroy; active follows resume and pause; confirming latches once
   * verification starts; polling blocks overlapping sync requests; notice keeps a shown message
   * visible after the page finishes loading.
   */
  private boolean stopped;
  private boolean active;
  private boolean confirming;
  private boolean polling;
  private boolean notice;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    order = getIntent().getStringExtra("order");
    token = getIntent().getStringExtra("token");
    verifiedTezUrl = getIntent().getStringExtra("verifiedTezUrl");
    // A recreation in the same process, e.g. after a rotation, takes both from the first
    // instance's onRetainNonConfigurationInstance.
    String[] kept = (String[]) getLastNonConfigurationInstance();
    if (kept != null) {
      token = kept[0];
      verifiedTezUrl = kept[1];
    }
    // The extras are removed after reading, so the token and URL no longer travel on the
    // activity's intent; the field copies are what the rest of the class uses.
    getIntent().removeExtra("token");
    getIntent().removeExtra("verifiedTezUrl");
    // tez is true only when a URL was passed and tezCheckout accepts it; a rejected URL falls back
    // to the order flow, which then needs a valid order and token.
    tez = verifiedTezUrl != null && CheckoutDestination.tezCheckout(verifiedTezUrl);
    walletChecksPayment = tez && order == null && token == null;
    // The order must be a lowercase hyphenated UUID of 8-4-4-4-12 hex digits, so uppercase hex is
    // rejected; wallet mode skips this check because order is null.
    if (!walletChecksPayment
        && (order == null || !order.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}"))) {
      finish();
      return;
    }
    // Token length must lie in 20..4096 inclusive.
    if (!walletChecksPayment
        && (token == null || token.length() < 20 || token.length() > 4096)) {
      finish();
      return;
    }
    openedAt = SystemClock.elapsedRealtime();
    buildScreen();
    // A checked tez URL loads at once, without contacting the order endpoint.
    if (tez) {
      loadCheckout(verifiedTezUrl);
      return;
    }
    network.execute(() -> {
      try {
        JSONObject o = request("GET", "/orders/" + order + "/checkout");
        // An order that is already paid finishes with success and never shows the page.
        if ("paid".equals(o.optString("status"))) {
          runOnUiThread(this::finishVerified);
          return;
        }
        String url = o.optString("openUrl");
        // A rejected URL is thrown into the catch below, so it shows the same message as a network
        // failure.
        if (!CheckoutDestination.allowed(url)) throw new IllegalStateException();
        runOnUiThread(() -> {
          // The activity may have been closed while the request ran, and adding views then would
          // touch a finished activity.
          if (stopped || isFinishing()) return;
          // The server can also return a tez URL; the screen is then rebuilt in tez styling before
          // loading.
          if (CheckoutDestination.tezCheckout(url)) {
            tez = true;
            buildScreen();
          }
          loadCheckout(url);
        });
      } catch (Exception e) {
        runOnUiThread(() -> showStatus("Checkout could not load. Return to your wallet to check this recharge."));
      }
    });
  }

  /**
   * Converts density-independent units to pixels, e.g. 16 at density 2.75 gives 44.
   */
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  /**
   * Replaces the whole content view on each call, so a second call discards the old status,
   * loading and content views and rebinds these fields.
   */
  private void buildScreen() {
    int background = tez ? 0xfffcf9f5 : 0xff11110e;
    int text = tez ? 0xff252932 : 0xfff4f0e6;
    int accent = tez ? 0xffb33535 : 0xfff2cf8b;
    getWindow().setStatusBarColor(background);
    getWindow().setNavigationBarColor(background);
    if (tez) {
      // The tez screen removes the FLAG_SECURE set in onCreate and switches the system bars to
      // dark icons to suit its light background.
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
      int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      getWindow().getDecorView().setSystemUiVisibility(flags);
    }
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(background);
    root.setFitsSystemWindows(true);
    setContentView(root);
    if (tez) {
      LinearLayout bar = new LinearLayout(this);
      bar.setGravity(Gravity.CENTER_VERTICAL);
      bar.setPadding(dp(16), dp(4), dp(8), dp(4));
      TextView title = new TextView(this);
      title.setText("UPI checkout");
      title.setTextColor(text);
      title.setTextSize(19);
      title.setTypeface(null, Typeface.BOLD);
      bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      Button close = new Button(this, null, android.R.attr.borderlessButtonStyle);
      close.setText("Close");
      close.setTextColor(accent);
      close.setMinHeight(dp(48));
      close.setOnClickListener(v -> onBackPressed());
      bar.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      root.addView(bar);
    }
    status = new TextView(this);
    status.setText("Preparing secure checkout…");
    status.setTextColor(text);
    status.setPadding(dp(16), dp(8), dp(16), dp(8));
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    root.addView(status);
    loading = new ProgressBar(this);
    loading.setIndeterminateTintList(ColorStateList.valueOf(accent));
    root.addView(loading, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
    content = new LinearLayout(this);
    // content takes all remaining height through weight 1 and later holds the WebView.
    root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
  }

  /**
   * Setting notice stops onProgressChanged from hiding this message when the page finishes; the
   * call does nothing once the activity is stopping.
   */
  private void showStatus(String message) {
    if (stopped || isFinishing()) return;
    notice = true;
    status.setText(message);
    status.setVisibility(View.VISIBLE);
    loading.setVisibility(View.GONE);
  }

  /**
   * Runs at most once per activity because confirming is never reset; wallet mode just closes,
   * otherwise the page is hidden and a poll starts at once.
   */
  private void beginVerification() {
    if (confirming) return;
    confirming = true;
    if (walletChecksPayment) { closeCheckout(); return; }
    web.setVisibility(View.GONE);
    showStatus("Confirming payment…");
    loading.setVisibility(View.VISIBLE);
    handler.removeCallbacks(tick);
    handler.post(tick);
  }

  /**
   * Must run after buildScreen, because it adds the WebView to content and uses status and
   * loading; the final tick post starts polling right away.
   */
  private void loadCheckout(String openUrl) {
    web = new WebView(this);
    content.addView(web, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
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
    // Third-party cookies are accepted only outside tez mode.
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, !tez);
    // Records taps without consuming them (returns false), so the page still receives every touch.
    web.setOnTouchListener((view, event) -> {
      if (event.getActionMasked() == MotionEvent.ACTION_UP) {
        lastTap = SystemClock.elapsedRealtime();
      }
      return false;
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView view, int value) {
        // Hides the spinner and status at full progress unless verification is underway or a
        // message must stay visible.
        if (value >= 100 && !confirming && !notice) {
          loading.setVisibility(View.GONE);
          status.setVisibility(View.GONE);
        }
      }

      @Override public void onPermissionRequest(PermissionRequest request) {
        // Every page request for camera, microphone or similar resources is denied.
        request.deny();
      }
    });
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String destination = request.getUrl().toString();
        // A main-frame return page starts verification and is never loaded.
        if (request.isForMainFrame() && PaymentIntentPolicy.returnPage(destination)) {
          beginVerification();
          return true;
        }
        // https links load in place, except in tez mode, where returning true cancels an
        // off-origin main-frame navigation.
        if ("https".equals(request.getUrl().getScheme()))
          return tez && request.isForMainFrame() && !CheckoutDestination.tezOrigin(destination);
        // Other schemes never load in the WebView: main-frame ones are handed off and subframe
        // ones are dropped. A tap counts as a user action within 2000 ms, e.g. a lift at 10000 and
        // a request at 11500 gives 1500, which passes.
        if (request.isForMainFrame()) {
          boolean tapped = lastTap != 0 && SystemClock.elapsedRealtime() - lastTap < 2000;
          handoff(destination, request.hasGesture() || tapped);
        }
        return true;
      }

      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // In tez mode an off-origin main-frame request that reaches this point gets an empty
        // plain-text body instead of being fetched.
        if (tez && request.isForMainFrame() && !CheckoutDestination.tezOrigin(request.getUrl().toString())) {
          return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
        return null;
      }

      @Override public void onPageStarted(WebView view, String destination, Bitmap favicon) {
        // Catches return pages and off-origin tez pages that still reach page start, and stops
        // them before any content shows.
        if (PaymentIntentPolicy.returnPage(destination)) {
          view.stopLoading();
          beginVerification();
        } else if (tez && !CheckoutDestination.tezOrigin(destination)) {
          view.stopLoading();
          showStatus("This checkout page could not open. Return to your wallet to check this recharge.");
        }
      }

      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Certificate errors always cancel the load; no path lets it proceed.
        handler.cancel();
        showStatus("Secure connection failed. Return to your wallet to check this recharge.");
      }

      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures, and errors after verification has started, leave the current
        // screen as it is.
        if (request.isForMainFrame() && !confirming) {
          showStatus("Checkout could not load. Return to your wallet to check this recharge.");
        }
      }
    });
    web.loadUrl(openUrl);
    handler.post(tick);
  }

  /**
   * Turns a non-https link into an ACTION_VIEW intent for a payment app; for intent: URIs only the
   * data URI is kept, so their package, component and extras are dropped.
   */
  private void handoff(String raw, boolean userAction) {
    if (confirming || stopped || isFinishing()) return;
    try {
      Uri parsed = raw.startsWith("intent:")
          ? Intent.parseUri(raw, Intent.URI_INTENT_SCHEME).getData()
          : Uri.parse(raw);
      // In tez mode, escaped ampersands in a upi link are restored before the policy checks, e.g.
      // pa=x&amp;am=10 becomes pa=x&am=10.
      if (parsed != null && tez && "upi".equals(parsed.getScheme())) {
        parsed = Uri.parse(parsed.toString().replace("&amp;", "&"));
      }
      String tezPackage = parsed != null && tez
          ? PaymentIntentPolicy.tezPaymentPackage(parsed.toString()) : null;
      // The link must pass at least one check, general payment data, a tez payment package, or in
      // tez mode the scanner check; otherwise nothing launches.
      if (parsed == null || (!PaymentIntentPolicy.paymentData(parsed.toString())
          && tezPackage == null && !(tez && PaymentIntentPolicy.tezScanner(parsed.toString())))) {
        showStatus("This payment option could not open. Try another UPI option.");
        return;
      }
      Intent intent = new Intent(Intent.ACTION_VIEW, parsed).addCategory(Intent.CATEGORY_BROWSABLE);
      // A matched tez package pins the intent to that app; otherwise the system chooses the
      // handler.
      if (tezPackage != null) intent.setPackage(tezPackage);
      Runnable launch = () -> {
        try {
          // Clearing lastTap stops one tap from allowing a second launch inside the 2000 ms
          // window.
          lastTap = 0;
          startActivity(intent);
          notice = false;
          status.setVisibility(View.GONE);
        } catch (Exception e) {
          showStatus("This UPI app could not open. Choose another UPI app or use the QR code.");
        }
      };
      // With no gesture and no recent tap, the user has to confirm in a dialog before any app
      // opens.
      if (userAction) {
        launch.run();
      } else {
        new AlertDialog.Builder(this)
            .setTitle("Open UPI app?")
            .setMessage("Continue your payment in a compatible UPI app.")
            .setPositiveButton("Continue", (d, w) -> launch.run())
            .setNegativeButton("Cancel", null)
            .show();
      }
    } catch (Exception e) {
      showStatus("Payment app could not open. Try another UPI option.");
    }
  }

  /**
   * Blocking HTTPS call that runs on the network executor. It sends the bearer token, counts any
   * status other than 200 as failure (redirects are not followed) and caps the body at 32768
   * bytes.
   */
  private JSONObject request(String method, String path) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL("https://checkout.example/api" + path).openConnection();
    connection.setRequestMethod(method);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("X-Ruready-App", NetworkMode.appId);
    connection.setRequestProperty("Authorization", "Bearer " + token);
    connection.setRequestProperty("Accept", "application/json");
    try {
      if ("POST".equals(method)) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
          // POST bodies are always an empty JSON object.
          out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
      }
      if (connection.getResponseCode() != 200) throw new IllegalStateException();
      try (InputStream in = connection.getInputStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] data = new byte[2048];
        int n;
        while ((n = in.read(data)) != -1) {
          output.write(data, 0, n);
          // The size is checked after each write, so a body of exactly 32768 bytes passes, while
          // one 2048-byte chunk past that throws.
          if (output.size() > 32768) throw new IllegalStateException();
        }
        return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
      }
    } finally {
      // Disconnect runs on success and on every exception.
      connection.disconnect();
    }
  }

  /**
   * The only place RESULT_OK is set; every other exit leaves the activity's default canceled
   * result.
   */
  private void finishVerified() {
    if (stopped || isFinishing()) return;
    setResult(RESULT_OK);
    finish();
  }

  /**
   * Each tick sends one sync request, and its finally block posts tick again 6000 ms later while
   * the activity is resumed, so requests never overlap and pausing ends the chain.
   */
  private void poll() {
    if (walletChecksPayment) return;
    if (stopped || !active || web == null || polling || isFinishing()) return;
    // After 600000 ms, which is ten minutes from opening, polling stops and nothing is
    // rescheduled.
    if (SystemClock.elapsedRealtime() - openedAt > 600000L) {
      showStatus("Verification is taking longer. Check your wallet for updates.");
      return;
    }
    polling = true;
    network.execute(() -> {
      try {
        JSONObject response = request("POST", "/orders/" + order + "/sync");
        String state = response.optString("status");
        runOnUiThread(() -> {
          if (stopped || isFinishing()) return;
          if ("paid".equals(state)) finishVerified();
          else if ("failed".equals(state) || "refunded".equalsIgnoreCase(state)) {
            web.setVisibility(View.GONE);
            showStatus("Payment is not confirmed. Check your wallet before trying again.");
          }
        });
      } catch (Exception e) {
        // A failed sync is retried on the next scheduled tick.
      } finally {
        runOnUiThread(() -> {
          // polling is reset on the main thread, where poll reads it.
          polling = false;
          if (!stopped && active && !isFinishing()) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, 6000);
          }
        });
      }
    });
  }

  /**
   * Each resume polls at once, which also rechecks a payment made in a UPI app while this activity
   * was in the background.
   */
  @Override protected void onResume() {
    super.onResume();
    active = true;
    if (web != null) web.onResume();
    handler.removeCallbacks(tick);
    handler.post(tick);
  }

  @Override public Object onRetainNonConfigurationInstance() {
    return new String[] {token, verifiedTezUrl};
  }

  @Override protected void onPause() {
    active = false;
    // An in-flight request still finishes, but while the activity is inactive its finally block
    // does not reschedule.
    handler.removeCallbacks(tick);
    if (web != null) web.onPause();
    super.onPause();
  }

  /**
   * The back key and the Close button both go through this dialog; only the Close choice leaves.
   */
  @Override public void onBackPressed() {
    new AlertDialog.Builder(this)
        .setTitle("Close checkout?")
        .setMessage("Any completed payment will still be verified. Check your wallet before paying again.")
        .setPositiveButton("Close", (dialog, which) -> closeCheckout())
        .setNegativeButton("Stay", null)
        .show();
  }

  private void closeCheckout() {
    // In wallet mode closing opens MainActivity with the payment-return link, bringing an existing
    // instance forward instead of stacking a new one.
    if (walletChecksPayment) {
      startActivity(new Intent(this, MainActivity.class)
          .setAction(Intent.ACTION_VIEW)
          .setData(Uri.parse("ruready://payment-return"))
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
    finish();
  }

  @Override protected void onDestroy() {
    // stopped is set first so callbacks that still arrive skip their UI work; the token is cleared
    // and pending ticks and executor tasks are cancelled.
    stopped = true;
    token = null;
    handler.removeCallbacksAndMessages(null);
    network.shutdownNow();
    if (web != null) {
      web.stopLoading();
      // The WebView is removed from its parent before destroy.
      content.removeView(web);
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }
}
