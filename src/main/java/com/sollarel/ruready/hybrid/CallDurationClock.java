/*
 * Tracks elapsed call time in whole seconds from a base timestamp and formats it as mm:ss. start
 * begins local counting once, and synchronize may move the base once to match a server-reported
 * duration.
 */
package com.sollarel.ruready.hybrid;

import java.util.Locale;

final class CallDurationClock {
  private long base = -1;
  private boolean running;
  private boolean synchronizedWithServer;

  void start(long now) {
    if (!running) {
      base = now;
      running = true;
    }
  }

  void synchronize(long serverSeconds, long now) {
    if (serverSeconds < 0 || synchronizedWithServer) return;
    // Keeps the larger count, so local 40s against server 35s stays at 40s; if not running yet,
    // seconds is 0 and the server value wins.
    base = now - Math.max(seconds(now), serverSeconds) * 1000L;
    running = true;
    synchronizedWithServer = true;
  }

  boolean started() {
    return running;
  }

  long seconds(long now) {
    return running ? Math.max(0L, now - base) / 1000L : 0L;
  }

  String label(long now) {
    long value = seconds(now);
    // Minutes are not capped at 59, so 3725 seconds shows as "62:05".
    return String.format(Locale.US, "%02d:%02d", value / 60, value % 60);
  }
}
