/*
 * Reports a low balance when the feature is enabled and a known, non-negative balance covers at
 * most 30 minutes.
 */
package com.sollarel.ruready.hybrid;

final class LowBalancePolicy {
  static boolean low(boolean enabled, boolean hasBalance, long balance, int coinsPerMinute) {
    return enabled && hasBalance && coinsPerMinute > 0 && balance >= 0
      && balance <= coinsPerMinute * 30L;
  }
}
