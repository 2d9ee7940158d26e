package com.sollarel.ruready.hybrid;

import android.net.Uri;

/** The area the web app shows: the user area (NETWORK_APP) or the host area under /host/. */
final class NetworkMode {
  /** Never null; read by the plugins and the call and checkout screens on their own threads. */
  static volatile String appId = BuildConfig.NETWORK_APP;

  /** Called with the page switchMode is about to load. A page AppModePolicy refuses changes nothing. */
  static void page(Uri page) {
    if (page == null || !AppModePolicy.trusted(page.toString())) return;
    appId = "/host/".equals(page.getPath()) ? BuildConfig.NETWORK_APP + "-host" : BuildConfig.NETWORK_APP;
  }
}
