/*
 * Returns true only for an https URL on host app.example with no user info, a default or 443 port,
 * and an empty, root or /host/ path; any parse failure returns false.
 */
package com.sollarel.ruready.hybrid;

import java.net.URI;

final class AppModePolicy {
  static boolean trusted(String url) {
    try {
      URI value = new URI(url);
      String path = value.getRawPath();
      return "https".equals(value.getScheme()) && "app.example".equals(value.getHost())
        && value.getRawUserInfo() == null && (value.getPort() == -1 || value.getPort() == 443)
        && (path == null || path.isEmpty() || "/".equals(path) || "/host/".equals(path));
    } catch (Exception error) {
      return false;
    }
  }
}
