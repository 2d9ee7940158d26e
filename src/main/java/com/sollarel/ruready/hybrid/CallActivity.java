/*
 * Builds the whole call screen in code and then starts media in stages. First it fetches the media
 * credentials on the shared network thread. Then it starts ZegoCallMedia on the UI thread, and the
 * engine's listener callbacks drive the status text, the video views and the duration timer. The
 * two-second state reads from CallScreen end in apply, which closes on a final status, resyncs the
 * clock, refreshes the balance warning and passes a changed media token to the engine. The toggle
 * flags here are the user's choices, and they are re-sent to the engine after a recharge pauses
 * it. CallMediaPlugin.pending and CallMediaPlugin.active are shared statics, and each is cleared
 * only if it still points at this screen's session or activity.
 */
package com.sollarel.ruready.hybrid;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * The open call: media through ZegoCallMedia, the call state polled from the server for the timer,
 * the coin balance and a renewed media token, and the call controls. Session is
 * CallMediaPlugin.pending, handed on by RingingActivity.
 */
public class CallActivity extends CallScreen {
  /**
   * The label is computed from elapsedRealtime, which is a monotonic clock, so changing the
   * device's wall clock does not shift the shown duration.
   */
  private final CallDurationClock clock = new CallDurationClock();
  /**
   * Re-posts itself every 1000 ms until stopped. startTimer posts it only once, because a second
   * chain would update the label twice per second.
   */
  private final Runnable timer = new Runnable() {
    @Override public void run() {
      if (stopped) return;
      duration.setText(clock.label(SystemClock.elapsedRealtime()));
      handler.postDelayed(this, 1000);
    }
  };
  private ZegoCallMedia media;
  /**
   * Holds the last token handed to the engine, so that apply renews only when a poll brings a
   * different one.
   */
  private String mediaToken;
  private boolean video;
  private TextureView remoteView;
  private TextureView localView;
  private TextView status;
  private TextView duration;
  private TextView lowBalance;
  private TextView pill;
  private Button microphone;
  private Button camera;
  private Button speaker;
  private boolean muted;
  private boolean cameraOff;
  private boolean speakerOn;
  private boolean timing;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // With no pending call there is nothing to show, so the screen closes before touching any
    // views.
    session = CallMediaPlugin.pending;
    if (session == null) {
      finish();
      return;
    }
    CallMediaPlugin.active = this;
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Any type other than "video" is treated as audio: there is no local preview, no camera or
    // flip buttons, and the speaker starts off.
    video = "video".equals(session.type);

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xFF11110E);
    setContentView(root);
    remoteView = new TextureView(this);
    // Stays hidden until the listener's remoteFrame reports a first frame, and is hidden again
    // when peerStreamLost fires.
    remoteView.setVisibility(View.INVISIBLE);
    root.addView(remoteView, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    float density = getResources().getDisplayMetrics().density;
    if (video) {
      localView = new TextureView(this);
      localView.setVisibility(View.INVISIBLE);
      FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(
        (int) (108 * density), (int) (160 * density), Gravity.TOP | Gravity.END);
      corner.setMargins(0, (int) (64 * density), (int) (16 * density), 0);
      root.addView(localView, corner);
    }

    LinearLayout info = new LinearLayout(this);
    info.setOrientation(LinearLayout.VERTICAL);
    info.setGravity(Gravity.CENTER_HORIZONTAL);
    FrameLayout.LayoutParams middle = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    root.addView(info, middle);
    peer = text(info, 26, 0xFFF4F0E6);
    peer.setText(session.peerName);
    duration = text(info, 18, 0xFFF2CF8B);
    status = text(info, 15, 0xFFB9B4AA);
    status.setText("Connecting…");
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    lowBalance = text(info, 15, 0xFFE0563B);
    lowBalance.setText("Low balance. Recharge to keep talking.");
    lowBalance.setVisibility(View.GONE);

    pill = CallBalancePill.create(this);
    root.addView(pill, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      CallBalancePill.applySafeInsets(pill, insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop());
      return insets;
    });
    // Places the pill once with zero insets, and the listener above moves it when real window
    // insets arrive.
    CallBalancePill.applySafeInsets(pill, 0, 0);

    LinearLayout controls = new LinearLayout(this);
    controls.setGravity(Gravity.CENTER);
    controls.setPadding(8, 8, 8, (int) (24 * density));
    root.addView(controls, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    microphone = button(controls, R.drawable.ic_call_mic, 0xFF29251C);
    microphone.setOnClickListener(view -> {
      // The flag flips even before media exists, so onActivityResult can restore the chosen state.
      muted = !muted;
      if (media != null) media.muteMicrophone(muted);
      showControls();
    });
    if (video) {
      camera = button(controls, R.drawable.ic_call_camera, 0xFF29251C);
      camera.setOnClickListener(view -> {
        cameraOff = !cameraOff;
        if (media != null) media.enableCamera(!cameraOff);
        // localFrame also checks cameraOff, so a late frame does not reveal a preview the user
        // turned off.
        localView.setVisibility(cameraOff ? View.INVISIBLE : View.VISIBLE);
        showControls();
      });
      Button flip = button(controls, R.drawable.ic_call_flip, 0xFF29251C);
      flip.setText("Flip");
      flip.setOnClickListener(view -> {
        if (media != null) media.flipCamera();
      });
    }
    speaker = button(controls, R.drawable.ic_call_speaker, 0xFF29251C);
    // The engine reports the route it took through speakerChanged, which updates this button.
    speaker.setOnClickListener(view -> {
      if (media != null) media.setSpeaker(!speakerOn);
    });
    Button coins = button(controls, R.drawable.ic_call_coin, 0xFF29251C);
    coins.setText("Coins");
    coins.setOnClickListener(view -> {
      if (!CallMediaPlugin.requestRechargeSession()) {
        Toast.makeText(this, "Open RuReady to recharge coins.", Toast.LENGTH_LONG).show();
      }
    });
    Button end = button(controls, R.drawable.ic_call_end, 0xFFD93A3A);
    end.setText("End");
    end.setOnClickListener(view -> endCall());
    // This is the button's state until the engine's first speakerChanged report.
    speakerOn = video;
    showControls();

    // The session is captured here so the background task uses this call even if the field changes
    // later.
    CallMediaPlugin.Session opened = session;
    network.execute(() -> {
      try {
        // getLong and getString throw when a field is missing, and that lands in the outer catch,
        // which reports failed on the UI thread.
        JSONObject credentials = CallHttp.request(opened, "/media", "POST", null);
        long appId = credentials.getLong("appId");
        String token = credentials.getString("token");
        runOnUiThread(() -> {
          // The screen may be destroyed while /media is in flight, and then no engine is started.
          if (stopped) return;
          mediaToken = token;
          // Passes 2 for an incoming call and 1 for an outgoing one.
          media = new ZegoCallMedia(opened.id, opened.incoming ? 2 : 1, remoteView, listener);
          try {
            media.start(getApplication(), appId, token, video ? localView : null);
          } catch (Exception error) {
            listener.failed();
          }
        });
      } catch (Exception error) {
        runOnUiThread(listener::failed);
      }
    });
    // Reads the state once at once, and CallScreen.poll then reschedules every two seconds.
    handler.post(tick);
  }

  private TextView text(LinearLayout parent, int size, int color) {
    TextView view = new TextView(this);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER);
    view.setPadding(24, 6, 24, 6);
    parent.addView(view);
    return view;
  }

  private Button button(LinearLayout parent, int icon, int color) {
    Button button = new Button(this);
    button.setTextColor(0xFFF4F0E6);
    button.setTextSize(12);
    button.setBackgroundTintList(ColorStateList.valueOf(color));
    button.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
    // A width of 0 with weight 1 gives each control button an equal share of the row.
    parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    return button;
  }

  /** Each toggle shows its state by icon and word. */
  private void showControls() {
    microphone.setText(muted ? "Unmute" : "Mute");
    microphone.setCompoundDrawablesWithIntrinsicBounds(0, muted ? R.drawable.ic_call_mic_off : R.drawable.ic_call_mic, 0, 0);
    if (camera != null) {
      camera.setText(cameraOff ? "Camera on" : "Camera off");
      camera.setCompoundDrawablesWithIntrinsicBounds(0, cameraOff ? R.drawable.ic_call_camera_off : R.drawable.ic_call_camera, 0, 0);
    }
    speaker.setText(speakerOn ? "Speaker on" : "Speaker off");
    speaker.setAlpha(speakerOn ? 1f : 0.6f);
  }

  private final ZegoCallMedia.Listener listener = new ZegoCallMedia.Listener() {
    @Override public void ready() {
      // Falls back to "the other side" while no peer name has been read yet.
      status.setText("Waiting for " + (session.peerName.isEmpty() ? "the other side" : session.peerName) + "…");
    }

    @Override public void peerPlaying() {
      status.setText("Connected");
      // Counting starts when the peer's stream first plays, and apply later aligns it with the
      // server's elapsedSeconds.
      clock.start(SystemClock.elapsedRealtime());
      // peerPlaying can fire again after a lost stream, and startTimer's timing flag keeps it to
      // one timer chain.
      startTimer();
    }

    @Override public void localFrame() {
      if (localView != null && !cameraOff) localView.setVisibility(View.VISIBLE);
    }

    @Override public void remoteFrame() {
      remoteView.setVisibility(View.VISIBLE);
    }

    @Override public void peerStreamLost() {
      remoteView.setVisibility(View.INVISIBLE);
      status.setText("Connection to the other side was lost…");
    }

    @Override public void speakerChanged(boolean enabled) {
      speakerOn = enabled;
      showControls();
    }

    @Override public void reconnecting() {
      status.setText("Reconnecting…");
    }

    @Override public void failed() {
      // Skips the toast when the screen is already stopped, and endCall would do nothing then
      // anyway.
      if (stopped) return;
      Toast.makeText(CallActivity.this, "The call could not continue.", Toast.LENGTH_LONG).show();
      endCall();
    }
  };

  private void startTimer() {
    if (timing) return;
    timing = true;
    handler.post(timer);
  }

  @Override void apply(JSONObject state) {
    String value = state.optString("status");
    // These four statuses mean the call is over on the server side, so the screen closes without
    // posting /end.
    if ("ended".equals(value) || "declined".equals(value) || "missed".equals(value) || "busy".equals(value)) {
      close();
      return;
    }
    showPeer(state);
    long now = SystemClock.elapsedRealtime();
    // Passes -1 when the state carries no elapsedSeconds.
    clock.synchronize(state.optLong("elapsedSeconds", -1), now);
    CallBalancePill.update(pill, state);
    // A missing or JSON-null balance counts as unknown, not as zero.
    boolean hasBalance = state.has("coinBalanceUnits") && !state.isNull("coinBalanceUnits");
    // Missing fields default to billing off, a balance of -1 and 0 coins per minute.
    lowBalance.setVisibility(LowBalancePolicy.low(state.optBoolean("billingEnabled", false), hasBalance,
      state.optLong("coinBalanceUnits", -1), state.optInt("coins_per_minute", 0)) ? View.VISIBLE : View.GONE);
    String token = state.optString("mediaToken", "");
    // An empty or unchanged token is ignored. For example, if every poll repeats the same token,
    // renewToken runs only for the first new value.
    if (media != null && !token.isEmpty() && !token.equals(mediaToken)) {
      mediaToken = token;
      media.renewToken(token);
    }
  }

  /** Pauses camera and microphone while CallRechargeActivity is open over the call. */
  void receiveRechargeSession(String token) {
    if (stopped) return;
    if (media != null) {
      media.muteMicrophone(true);
      // The camera is touched only on a video call, matching the restore in onActivityResult.
      if (video) media.enableCamera(false);
    }
    // 703 is the request code that onActivityResult matches.
    startActivityForResult(new Intent(this, CallRechargeActivity.class).putExtra("token", token), 703);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != 703) return;
    // Restored to what the user had chosen before the recharge.
    if (media != null) {
      // Sends back the saved flags rather than unmuting outright, so a user who was muted before
      // the recharge stays muted.
      media.muteMicrophone(muted);
      if (video) media.enableCamera(!cameraOff);
    }
    if (result == RESULT_OK) {
      // Drops the queued tick and reads the state at once, so the new balance shows without
      // waiting up to two seconds.
      handler.removeCallbacks(tick);
      poll();
    }
  }

  void endCall() {
    // Repeated taps, or failed after a close, post /end only once.
    if (stopped || isFinishing()) return;
    // /end is queued on the single network thread before finish, and CallScreen's shutdown still
    // lets it run.
    postEnd();
    close();
  }

  private void close() {
    // Releases the engine before finishing. onDestroy also closes it for a screen destroyed
    // without reaching close.
    if (media != null) media.close();
    // This screen ends the call, so a call from the notification no longer blocks the next one.
    if (CallMediaPlugin.pending == session) CallMediaPlugin.pending = null;
    finish();
  }

  @Override protected void onDestroy() {
    if (CallMediaPlugin.active == this) CallMediaPlugin.active = null;
    if (media != null) media.close();
    super.onDestroy();
  }
}
