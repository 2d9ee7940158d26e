package com.sollarel.ruready.hybrid;

import java.net.URI;

/** Which checkout navigations may leave the WebView, and where to. Any parse error gives false or null. */
final class PaymentIntentPolicy {
  /** https://app.example/payment-return at the default port with no user info; any query. */
  static boolean returnPage(String raw) {
    try {
      URI uri = new URI(raw);
      return "https".equals(uri.getScheme()) && "app.example".equals(uri.getHost())
        && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
        && "/payment-return".equals(uri.getRawPath());
    } catch (Exception e) {
      return false;
    }
  }

  /** A UPI payment link: upi://pay with a non-empty pa (payee address) parameter. */
  static boolean paymentData(String raw) {
    try {
      URI uri = new URI(raw);
      if (!"upi".equals(uri.getScheme()) || !"pay".equals(uri.getHost()) || uri.getRawQuery() == null) return false;
      for (String parameter : uri.getRawQuery().split("&")) {
        if (parameter.startsWith("pa=") && parameter.length() > 3) return true;
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /** The UPI app that a tez page's app link targets, chosen by the link's scheme. */
  static String tezPaymentPackage(String raw) {
    try {
      String scheme = new URI(raw).getScheme();
      if ("tez".equals(scheme) || "gpay".equals(scheme)) return "com.google.android.apps.nbu.paisa.user";
      if ("phonepe".equals(scheme)) return "com.phonepe.app";
      if ("paytmmp".equals(scheme)) return "net.one97.paytm";
      return null;
    } catch (Exception e) {
      return null;
    }
  }

  /** upi://scan, which opens a UPI app's QR scanner. */
  static boolean tezScanner(String raw) {
    try {
      URI uri = new URI(raw);
      return "upi".equals(uri.getScheme()) && "scan".equals(uri.getHost());
    } catch (Exception e) {
      return false;
    }
  }
}
