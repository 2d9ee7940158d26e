/*
 * Builds and refreshes a rounded coin-balance pill that sits over a call screen inside a
 * FrameLayout. create returns the pill hidden. update then shows or hides it from a JSON state
 * object, and applySafeInsets offsets its top-left margins by the given insets. The shown number
 * is the unit balance divided by 60, to at most two decimals.
 */
package com.sollarel.ruready.hybrid;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

final class CallBalancePill {
  /**
   * The pill must already be in a FrameLayout, because the cast to FrameLayout.LayoutParams throws
   * otherwise; 12dp and 16dp are added on top of the given insets.
   */
  static void applySafeInsets(TextView pill, int left, int top) {
    float density = pill.getResources().getDisplayMetrics().density;
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pill.getLayoutParams();
    params.topMargin = top + (int) (12 * density);
    params.leftMargin = left + (int) (16 * density);
    pill.setLayoutParams(params);
  }

  static TextView create(Context context) {
    float density = context.getResources().getDisplayMetrics().density;
    TextView item = new TextView(context);
    item.setTextSize(13);
    item.setTextColor(0xfff2cf8b);
    item.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    item.setGravity(Gravity.CENTER);
    int horizontal = (int) (14 * density);
    int vertical = (int) (8 * density);
    item.setPadding(horizontal, vertical, horizontal, vertical);
    Drawable coin = context.getDrawable(R.drawable.ruready_coin).mutate();
    int iconSize = (int) (24 * density);
    coin.setBounds(0, 0, iconSize, iconSize);
    item.setCompoundDrawablesRelative(coin, null, null, null);
    item.setCompoundDrawablePadding((int) (7 * density));
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xc01b1913);
    background.setCornerRadius(20 * density);
    item.setBackground(background);
    // Starts hidden; only update makes it visible, and only for a non-negative balance.
    item.setVisibility(View.GONE);
    return item;
  }

  static void update(TextView pill, JSONObject state) {
    if (!state.has("coinBalanceUnits") || state.isNull("coinBalanceUnits")) {
      pill.setVisibility(View.GONE);
      return;
    }
    // optLong falls back to -1 when the value can't be read as a number, so the check below treats
    // it like a missing balance.
    long units = state.optLong("coinBalanceUnits", -1);
    if (units < 0) {
      pill.setVisibility(View.GONE);
      return;
    }
    int rate = state.optInt("coins_per_minute", 0);
    boolean enabled = state.optBoolean("billingEnabled", false);
    // Low means less than one minute's worth of coins at the current rate, e.g. rate 5 with 299
    // units is low because 299 < 300; the multiply is done in long.
    boolean low = enabled && rate > 0 && units < rate * 60L;
    // Example: 125 units / 60 = 2.0833… rounds HALF_UP to 2.08; 120 units gives 2.00, shown as "2"
    // after stripTrailingZeros while the content description keeps "2.00".
    BigDecimal minutes = BigDecimal.valueOf(units)
      .divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP);
    String balance = minutes.stripTrailingZeros().toPlainString();
    pill.setText(balance);
    pill.setContentDescription((low ? "Low balance. " : "")
      + "Coin balance " + minutes.toPlainString() + (enabled
      ? ", " + rate + " coins per minute" : ". This test is free"));
    // Sets the same colour create uses, on each update.
    pill.setTextColor(0xfff2cf8b);
    pill.setVisibility(View.VISIBLE);
  }
}
