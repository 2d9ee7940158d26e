/*
 * Plays a repeating ringing tone and a one-shot busy tone on the voice-call stream at volume 45,
 * with pulses posted on the given Handler. One ToneGenerator is created lazily and reused until
 * release; if it can't be created, tones are silently skipped.
 */
package com.sollarel.ruready.hybrid;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;

/** Synthesized ringing and busy tones. */
final class CallTones {
  private final Handler handler;
  private ToneGenerator tone;
  private boolean ringing;
  private final Runnable pulse = new Runnable() {
    @Override public void run() {
      if (!ringing) return;
      ToneGenerator generator = get();
      // Each pulse sounds for 1.3 s and repeats every 4 s until stop clears ringing.
      if (generator != null) generator.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1300);
      handler.postDelayed(this, 4000);
    }
  };

  CallTones(Handler handler) { this.handler = handler; }

  private ToneGenerator get() {
    if (tone == null) {
      try { tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 45); }
      catch (Exception ignored) {}
    }
    return tone;
  }

  void ring() {
    // A second ring while ringing is ignored, so pulses never double up.
    if (ringing) return;
    ringing = true;
    handler.post(pulse);
  }
  void busy() {
    // Stopping first lets the busy tone replace any ringing.
    stop();
    ToneGenerator generator = get();
    if (generator != null) generator.startTone(ToneGenerator.TONE_SUP_BUSY, 750);
  }
  void stop() {
    ringing = false;
    handler.removeCallbacks(pulse);
    if (tone != null) tone.stopTone();
  }
  void release() {
    stop();
    if (tone != null) {
      tone.release();
      tone = null;
    }
  }
}
