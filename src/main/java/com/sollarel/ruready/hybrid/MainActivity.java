package com.sollarel.ruready.hybrid;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/** Shows the web app from capacitor.config.json (BuildConfig.NETWORK_HOME) with the native plugins. */
public class MainActivity extends BridgeActivity {
  /** Covers the bridge until the web app calls AppShell.ready. */
  private FrameLayout startup;

  @Override protected void onCreate(Bundle saved) {
    // Plugins must be registered before BridgeActivity.onCreate builds the bridge.
    registerPlugin(AppShellPlugin.class);
    registerPlugin(SessionVaultPlugin.class);
    registerPlugin(CallMediaPlugin.class);
    registerPlugin(BrowserCheckoutPlugin.class);
    registerPlugin(HostedCheckoutPlugin.class);
    registerPlugin(WebCheckoutPlugin.class);
    registerPlugin(CoinCheckoutPlugin.class);
    super.onCreate(saved);
    startup = new FrameLayout(this);
    startup.setBackgroundColor(getColor(R.color.ruready_brand_background));
    ImageView mark = new ImageView(this);
    mark.setImageResource(R.drawable.ruready_splash_mark);
    int size = (int) (120 * getResources().getDisplayMetrics().density);
    startup.addView(mark, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
    addContentView(startup, new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    if (bridge == null) return;
    bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // A tez checkout page opens in WebCheckoutActivity's wallet mode, never in the app's WebView.
        if (request.isForMainFrame() && CheckoutDestination.tezCheckout(url)) {
          startActivity(new Intent(MainActivity.this, WebCheckoutActivity.class).putExtra("verifiedTezUrl", url));
          return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
      }
    });
  }

  void dismissStartup() {
    if (startup == null) return;
    ((ViewGroup) startup.getParent()).removeView(startup);
    startup = null;
  }

  /** BridgeActivity.load also passes the launch intent through here. */
  @Override protected void onNewIntent(Intent intent) {
    AppShellPlugin.googleReturn(intent);
    super.onNewIntent(intent);
  }
}
