/*
 * Recharge screen opened from a call with a bearer token extra. On create, one background thread
 * loads the user, checks any remembered pending order and lists coin packs. Buying a pack posts an
 * order, stores its id per user in the activity's preferences and opens WebCheckoutActivity.
 * RESULT_OK from checkout clears that id and finishes with RESULT_OK; any other result keeps the
 * order for resuming. UI updates go through runOnUiThread and are skipped once onDestroy sets
 * stopped.
 */
package com.sollarel.ruready.hybrid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallRechargeActivity extends Activity {
  /**
   * A single thread, so the load and order requests run in submission order and never overlap.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private LinearLayout packs;
  private TextView status;
  private String token;
  private String user;
  /**
   * Id of an order created but not yet confirmed; while it is set, buy does nothing and only
   * resuming is offered.
   */
  private String pending;
  private String requestPack;
  /**
   * Regenerated only when a different pack is chosen, so retrying the same pack sends the same
   * key.
   */
  private String requestKey;
  /**
   * Blocks repeat taps while an order request is in flight.
   */
  private boolean working;
  private boolean stopped;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // FLAG_SECURE blocks screenshots and the recents preview of this screen.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    token = getIntent().getStringExtra("token");
    // A recreation in the same process, e.g. after a rotation, takes the token that the first
    // instance kept through onRetainNonConfigurationInstance.
    if (token == null) token = (String) getLastNonConfigurationInstance();
    // The token is taken out of the intent once it has been read.
    getIntent().removeExtra("token");
    // A token shorter than 20 characters counts as none, and the screen closes at once.
    if (token == null || token.length() < 20) { finish(); return; }
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // These padding and margin values are raw pixels, not dp.
    root.setPadding(24, 32, 24, 24);
    root.setBackgroundColor(0xff11110e);
    root.setFitsSystemWindows(true);
    setContentView(root);
    Button back = new Button(this);
    back.setText("Back to call");
    back.setOnClickListener(view -> finish());
    root.addView(back);
    TextView title = new TextView(this);
    title.setText("Recharge coins");
    title.setTextSize(28);
    title.setTextColor(0xfff2cf8b);
    title.setPadding(0, 20, 0, 16);
    root.addView(title);
    status = new TextView(this);
    status.setText("Loading packs…");
    status.setTextColor(0xffe8e0d0);
    status.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
    root.addView(status);
    ScrollView scroll = new ScrollView(this);
    root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    packs = new LinearLayout(this);
    packs.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(packs);
    network.execute(() -> {
      try {
        JSONObject me = request("GET", "/me", null);
        user = me.getString("id");
        // Pending ids are keyed by user id, so one account never resumes another account's order.
        pending = getPreferences(MODE_PRIVATE).getString("pending:" + user, null);
        if (pending != null) {
          JSONObject order = request("GET", "/orders/" + pending, null);
          // The saved id is dropped once the order is paid, failed or refunded; any other status
          // keeps it for resuming.
          if ("paid".equals(order.optString("status"))
            || "failed".equals(order.optString("status"))
            || "REFUNDED".equals(order.optString("providerStatus"))) {
            getPreferences(MODE_PRIVATE).edit().remove("pending:" + user).apply();
            pending = null;
          }
        }
        // Packs are fetched even when a pending order will hide them.
        JSONArray items = request("GET", "/packages", null).getJSONArray("items");
        runOnUiThread(() -> {
          // Skips UI work if the activity was destroyed while the requests ran.
          if (stopped) return;
          status.setText("Camera and microphone are paused while paying. Call time still counts; it may end if coins run out.");
          if (pending != null) {
            Button resume = new Button(this);
            resume.setText("Continue pending recharge");
            resume.setOnClickListener(ignored -> openPayment());
            packs.addView(resume);
            return;
          }
          for (int index = 0; index < items.length(); index += 1) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            Button button = new Button(this);
            button.setText(item.optInt("coins") + " coins  ·  ₹"
              + String.format(Locale.US, "%.2f", item.optLong("price_paise") / 100.0));
            button.setTextColor(0xff211b11);
            button.setBackgroundTintList(ColorStateList.valueOf(0xfff2cf8b));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = 12;
            packs.addView(button, params);
            button.setOnClickListener(ignored -> buy(item.optString("id")));
          }
        });
      } catch (Exception ignored) {
        runOnUiThread(() -> {
          if (!stopped) status.setText("Could not load recharge. Return to your call, or reopen the wallet after signing in again.");
        });
      }
    });
  }

  private void buy(String pack) {
    // Ignores taps while a request runs, after destroy, or while an unfinished order exists.
    if (working || stopped || pending != null) return;
    working = true;
    status.setText("Opening payment…");
    if (!pack.equals(requestPack)) {
      requestPack = pack;
      requestKey = UUID.randomUUID().toString();
    }
    String key = requestKey;
    network.execute(() -> {
      try {
        JSONObject order = request("POST", "/orders", new JSONObject()
          .put("packageId", pack)
          .put("requestKey", key));
        // Only orders from this payment provider can be opened here.
        if (!"uropay".equals(order.optString("provider"))) {
          // An order from any other provider falls into the catch branch and shows the same
          // failure message.
          throw new Exception();
        }
        pending = order.getString("id");
        // commit writes synchronously on this background thread, so the id is saved before
        // checkout opens.
        getPreferences(MODE_PRIVATE).edit()
          .putString("pending:" + user, pending).commit();
        runOnUiThread(() -> {
          working = false;
          if (!stopped) openPayment();
        });
      } catch (Exception ignored) {
        runOnUiThread(() -> {
          // requestKey is kept so a retry of the same pack reuses it.
          working = false;
          if (!stopped) status.setText("Payment could not open. Return to your wallet to check any pending recharge before trying again.");
        });
      }
    });
  }

  private void openPayment() {
    if (stopped || pending == null) return;
    // Request code 702 routes the checkout result to onActivityResult.
    startActivityForResult(new Intent(this, WebCheckoutActivity.class)
      .putExtra("order", pending)
      .putExtra("token", token), 702);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == 702) {
      if (result == RESULT_OK) {
        // user is null if /me has not finished, and then nothing is removed.
        if (user != null) {
          getPreferences(MODE_PRIVATE).edit().remove("pending:" + user).apply();
        }
        Toast.makeText(this, "Recharge verified. Coins added.", Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
      } else {
        // pending stays set, so resuming reopens checkout for the same order.
        status.setText("Payment is not confirmed yet. Continue the pending recharge or return to your call.");
      }
    }
  }

  /**
   * Blocking helper run on the network thread. It sends the bearer token, refuses redirects and
   * throws on any non-200 status. It also throws once the reply passes 64 KiB, checking after each
   * chunk is written.
   */
  private JSONObject request(String method, String path, JSONObject body) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(
      "https://app.example/api" + path).openConnection();
    connection.setRequestMethod(method);
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(8000);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Authorization", "Bearer " + token);
    connection.setRequestProperty("Accept", "application/json");
    try {
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      if (connection.getResponseCode() != 200) throw new Exception();
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[2048];
        int count;
        while ((count = input.read(buffer)) != -1) {
          output.write(buffer, 0, count);
          if (output.size() > 64 * 1024) throw new Exception();
        }
        return new JSONObject(new String(
          output.toByteArray(), StandardCharsets.UTF_8));
      }
    } finally { connection.disconnect(); }
  }

  /**
   * Passes the token to the next instance on a configuration change; onCreate reads it back when
   * the intent has no extra.
   */
  @Override public Object onRetainNonConfigurationInstance() {
    return token;
  }

  @Override protected void onDestroy() {
    // stopped turns queued UI callbacks into no-ops, and shutdownNow interrupts any running
    // request.
    stopped = true;
    token = null;
    network.shutdownNow();
    super.onDestroy();
  }
}
