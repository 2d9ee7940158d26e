/*
 * Decides whether a raw URL string is an acceptable checkout destination by parsing it with
 * java.net.URI and checking its scheme, host, port, user info and path shape; a string that fails
 * to parse yields false.
 */
package com.sollarel.ruready.hybrid;

import java.net.URI;

final class CheckoutDestination {
  static boolean tezOrigin(String raw) {
    try {
      URI uri = new URI(raw);
      return "https".equals(uri.getScheme()) && "tezgateway.com".equals(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    } catch (Exception e) {
      return false;
    }
  }

  static boolean tezCheckout(String raw) {
    return tezOrigin(raw) && allowed(raw);
  }

  static boolean allowed(String raw) {
    try {
      URI uri = new URI(raw);
      if (!"https".equals(uri.getScheme()) || (uri.getPort() != -1 && uri.getPort() != 443)
        || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
        || uri.getPath() == null || !uri.getRawPath().equals(uri.getPath())) {
        return false;
      }
      if ("api.uropai.in".equals(uri.getHost()) && uri.getPath().matches("/checkout/[a-zA-Z0-9_-]+")) {
        return true;
      }
      return "tezgateway.com".equals(uri.getHost())
        && uri.getPath().matches("/pay/tez/[a-zA-Z0-9_-]{8,160}");
    } catch (Exception e) {
      return false;
    }
  }
}
