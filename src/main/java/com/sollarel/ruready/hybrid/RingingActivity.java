package com.sollarel.ruready.hybrid;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Rings an outgoing call until the other side answers, or offers Answer and Decline for an
 * incoming one. Started for result by CallMediaPlugin.start with CallMediaPlugin.pending, or by the
 * call notification with the callId and ringToken extras. An answered call moves on to
 * CallActivity, which then takes over the result.
 */
public class RingingActivity extends CallScreen {
  static volatile RingingActivity active;

  private final CallTones tones = new CallTones(handler);
  private TextView status;
  private LinearLayout actions;
  private boolean answering;
  private boolean handedOff;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    String callId = getIntent().getStringExtra("callId");
    String ringToken = getIntent().getStringExtra("ringToken");
    boolean fromNotification = callId != null && ringToken != null;
    session = fromNotification ? null : CallMediaPlugin.pending;
    // Closes with no call to show, or for a notification tapped while another call screen is open.
    if (fromNotification ? CallMediaPlugin.active != null || active != null : session == null) {
      finish();
      return;
    }
    active = this;

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(28, 40, 28, 40);
    root.setBackgroundColor(0xFF11110E);
    root.setFitsSystemWindows(true);
    setContentView(root);
    peer = new TextView(this);
    peer.setTextSize(26);
    peer.setTextColor(0xFFF4F0E6);
    peer.setGravity(Gravity.CENTER);
    root.addView(peer);
    status = new TextView(this);
    status.setTextSize(16);
    status.setTextColor(0xFFB9B4AA);
    status.setGravity(Gravity.CENTER);
    status.setPadding(0, 12, 0, 36);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    root.addView(status);
    actions = new LinearLayout(this);
    actions.setGravity(Gravity.CENTER);
    root.addView(actions);

    if (fromNotification) {
      status.setText("Incoming call…");
      // The call type comes from the server, so the session is built once its state is read.
      network.execute(() -> {
        try {
          JSONObject state = CallHttp.request(
            new CallMediaPlugin.Session(callId, "", "video", true, ringToken), "", "GET", null);
          String type = "audio".equals(state.optString("type")) ? "audio" : "video";
          runOnUiThread(() -> {
            if (stopped) return;
            session = new CallMediaPlugin.Session(callId, "", type, true, ringToken);
            CallMediaPlugin.pending = session;
            show(state);
          });
        } catch (Exception error) {
          runOnUiThread(() -> close("This call is no longer available."));
        }
      });
      return;
    }
    if (session.incoming) {
      status.setText("Incoming " + session.type + " call…");
      offerAnswer();
    } else {
      status.setText("Calling…");
      tones.ring();
    }
    handler.post(tick);
  }

  /** Shows the first state of a call opened from the notification, then polls like the others. */
  private void show(JSONObject state) {
    if (!"ringing".equals(state.optString("status"))) {
      close("This call is no longer available.");
      return;
    }
    showPeer(state);
    status.setText("Incoming " + session.type + " call…");
    offerAnswer();
    handler.postDelayed(tick, 2000);
  }

  private void offerAnswer() {
    Button decline = button("Decline", R.drawable.ic_call_end, 0xFFD93A3A);
    decline.setOnClickListener(view -> endCall());
    Button answer = button("Answer", R.drawable.ic_call_answer, 0xFF2E9D4E);
    answer.setOnClickListener(view -> answer());
  }

  private Button button(String label, int icon, int color) {
    Button button = new Button(this);
    button.setText(label);
    button.setTextColor(0xFFFFFFFF);
    button.setBackgroundTintList(ColorStateList.valueOf(color));
    button.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    params.setMargins(16, 0, 16, 0);
    actions.addView(button, params);
    return button;
  }

  private void answer() {
    if (answering || stopped) return;
    answering = true;
    status.setText("Connecting…");
    CallMediaPlugin.Session answered = session;
    network.execute(() -> {
      try {
        String grant = CallHttp.request(answered, "/answer", "POST", null).getString("mediaGrant");
        answered.mediaGrant = grant;
        runOnUiThread(this::openCall);
      } catch (Exception error) {
        runOnUiThread(() -> close("This call is no longer available."));
      }
    });
  }

  @Override void apply(JSONObject state) {
    String value = state.optString("status");
    showPeer(state);
    if ("accepted".equals(value) || "active".equals(value)) {
      // An incoming call moves on only through answer, which holds its media grant.
      if (!session.incoming) openCall();
    } else if ("declined".equals(value) || "busy".equals(value)) {
      tones.busy();
      status.setText("declined".equals(value) ? "Call declined" : "Busy");
      actions.removeAllViews();
      // Long enough for the 750 ms busy tone.
      handler.removeCallbacks(tick);
      stopped = true;
      handler.postDelayed(() -> close(null), 1500);
    } else if ("ended".equals(value) || "missed".equals(value)) {
      close("missed".equals(value) ? "Missed call" : "Call ended");
    }
  }

  /** The call screen takes over this screen's result (FORWARD_RESULT), as WebCheckoutActivity does for checkout. */
  private void openCall() {
    if (handedOff || isFinishing()) return;
    handedOff = true;
    tones.stop();
    startActivity(new Intent(this, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
    finish();
  }

  /** Re-reads this call's state at once, after a call_end push. */
  void refreshCall(String callId) {
    runOnUiThread(() -> {
      if (session == null || !session.id.equals(callId)) return;
      handler.removeCallbacks(tick);
      poll();
    });
  }

  void endCall() {
    if (session != null && !handedOff) postEnd();
    close(null);
  }

  private void close(String message) {
    if (message != null && status != null) status.setText(message);
    // This screen ends the call, so a call from the notification no longer blocks the next one.
    if (CallMediaPlugin.pending == session && !handedOff) CallMediaPlugin.pending = null;
    finish();
  }

  @Override protected void onDestroy() {
    if (active == this) active = null;
    tones.release();
    super.onDestroy();
  }
}
