package com.sollarel.ruready.hybrid;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * What RingingActivity and CallActivity share: the call's session and peer name, its state read
 * from the server every two seconds, and /end. UI callbacks check stopped because the screen may
 * already be destroyed when they run.
 */
abstract class CallScreen extends Activity {
  final Handler handler = new Handler(Looper.getMainLooper());
  /** One thread, so the state reads, /answer, /media and /end run in order. */
  final ExecutorService network = Executors.newSingleThreadExecutor();
  final Runnable tick = this::poll;
  CallMediaPlugin.Session session;
  TextView peer;
  boolean stopped;
  private boolean polling;

  /** Shows a state read from the server, on the UI thread. */
  abstract void apply(JSONObject state);

  /** One read at a time; the next is scheduled once it has been applied. */
  void poll() {
    if (stopped || polling || session == null) return;
    polling = true;
    CallMediaPlugin.Session polled = session;
    network.execute(() -> {
      JSONObject state = null;
      try {
        state = CallHttp.request(polled, "", "GET", null);
      } catch (Exception ignored) {}
      JSONObject read = state;
      runOnUiThread(() -> {
        polling = false;
        if (stopped) return;
        if (read != null) apply(read);
        if (!stopped && !isFinishing()) {
          handler.removeCallbacks(tick);
          handler.postDelayed(tick, 2000);
        }
      });
    });
  }

  /** Shows the other side's name when a state read carries one. */
  void showPeer(JSONObject state) {
    String name = state.optString("peerName");
    if (name.isEmpty()) return;
    session.peerName = name;
    peer.setText(name);
  }

  void postEnd() {
    CallMediaPlugin.Session ending = session;
    network.execute(() -> {
      try { CallHttp.request(ending, "/end", "POST", null); } catch (Exception ignored) {}
    });
  }

  @Override protected void onDestroy() {
    stopped = true;
    handler.removeCallbacksAndMessages(null);
    // shutdown, not shutdownNow: a queued /end still reaches the server.
    network.shutdown();
    super.onDestroy();
  }
}
