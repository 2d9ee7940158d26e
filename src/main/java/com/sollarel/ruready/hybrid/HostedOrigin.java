package com.sollarel.ruready.hybrid;

import android.net.Uri;

final class HostedOrigin {
  /** Accepts only https on app.example at the default port, with no user info; any path. */
  static boolean app(Uri uri) {
    return uri != null && "https".equals(uri.getScheme()) && "app.example".equals(uri.getHost())
      && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
  }
}
