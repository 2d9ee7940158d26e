/*
 * Drives each checkout screen through the web layer's plugin calls against the stub server, then
 * reads back the status each held open promise resolves with. Orders are created over HTTPS as the
 * web app would and then settled on the server, and the tests check that the screens finish and
 * report verified or pending. WebView screens are exercised by feeding navigations straight to
 * their WebViewClient and checking which URLs it takes over and what it starts. The last test pins
 * the URL and intent rules directly.
 */
package com.sollarel.ruready.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.razorpay.PaymentDataFactory;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CheckoutTest {
  /**
   * Bearer token the stub server accepts for the buyer.
   */
  static final String TOKEN = "buyer-token-0123456789";
  /**
   * A wallet-gateway page URL of the shape the checkout rules accept; tests set it as an order's
   * openUrl.
   */
  static final String TEZ = "https://tezgateway.com/pay/tez/abcdefgh123";
  private MainActivity main;

  @BeforeClass public static void server() throws Exception { AppServer.start(); }

  @AfterClass public static void stopServer() { AppServer.stop(); }

  @Before public void open() { main = Web.start(); }

  /** An order as the web app places it. */
  static String order() throws Exception {
    // Posts to the stub server's orders endpoint with the buyer token, sending a fresh random
    // requestKey on each call.
    HttpsURLConnection http = (HttpsURLConnection) new URL("https://app.example/api/orders").openConnection();
    http.setRequestMethod("POST");
    http.setDoOutput(true);
    http.setRequestProperty("Authorization", "Bearer " + TOKEN);
    http.getOutputStream().write(new JSONObject().put("packageId", "pack-100")
      .put("requestKey", UUID.randomUUID().toString()).toString().getBytes(StandardCharsets.UTF_8));
    // Only the order id is taken from the JSON reply.
    return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("id");
  }

  private <T extends Activity> ActivityController<T> open(String plugin, String order, Class<T> screen, String[] reply) throws Exception {
    // The callback id goes into reply[0] because the method already returns the controller. The
    // reply itself comes only once the screen's result reaches MainActivity.
    reply[0] = Web.send(plugin, "open", new JSONObject().put("orderId", order).put("accessToken", TOKEN));
    return Web.next(main, screen);
  }

  private String result(ActivityController<? extends Activity> screen, String reply) throws Exception {
    // Hands the screen's result code back to MainActivity as the system would, destroys the
    // screen, then reads the status the held open promise resolves with.
    shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen.get()).getResultCode(), null);
    screen.pause().stop().destroy();
    return Web.reply(reply).getJSONObject("data").getString("status");
  }

  private static WebView web(Activity activity) {
    // The first WebView in the screen's visible tree.
    return Web.find(activity, WebView.class, view -> true);
  }

  private static boolean navigate(WebView web, String url, boolean gesture) {
    // Calls the screen's WebViewClient directly: true means the client took the URL over, and
    // false lets the WebView load it.
    WebViewClient client = shadowOf(web).getWebViewClient();
    return client.shouldOverrideUrlLoading(web, Web.navigation(url, gesture));
  }

  @Test public void browserCheckoutOpensTheBrowserAndVerifiesThePaidOrder() throws Exception {
    String order = order();
    String[] reply = new String[1];
    ActivityController<BrowserCheckoutActivity> screen = open("BrowserCheckout", order, BrowserCheckoutActivity.class, reply);
    // The screen opens the server's checkout path for this order outside the app.
    assertEquals("https://api.uropai.in/checkout/" + order, Web.started(screen.get()).getDataString());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Install or update Chrome"));
    // A second open is refused while one is still open.
    assertEquals("Checkout is already open", Web.error(Web.call("BrowserCheckout", "open",
      new JSONObject().put("orderId", order).put("accessToken", TOKEN))));
    // Once the server marks the order paid, the screen finishes on its own and returns to the app
    // through the payment-return link.
    AppServer.settle(order, "paid");
    Web.until(() -> screen.get().isFinishing());
    assertEquals("ruready://payment-return", Web.started(screen.get()).getDataString());
    assertEquals("verified", result(screen, reply[0]));

    ActivityController<BrowserCheckoutActivity> back = open("BrowserCheckout", order(), BrowserCheckoutActivity.class, reply);
    assertEquals(Intent.ACTION_VIEW, Web.started(back.get()).getAction());
    // Leaving with back before payment also returns through the link, but the order stays pending.
    back.get().onBackPressed();
    assertEquals("ruready://payment-return", Web.started(back.get()).getDataString());
    assertEquals("pending", result(back, reply[0]));

    String tez = order();
    AppServer.order(tez).openUrl = TEZ;
    ActivityController<BrowserCheckoutActivity> handedOn = open("BrowserCheckout", tez, BrowserCheckoutActivity.class, reply);
    // With an openUrl set on the order, the screen hands the verified URL to another screen,
    // forwards its result with FLAG_ACTIVITY_FORWARD_RESULT, and finishes itself.
    Intent web = Web.started(handedOn.get());
    assertEquals(TEZ, web.getStringExtra("verifiedTezUrl"));
    assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
    assertTrue(handedOn.get().isFinishing());
  }

  @Test public void hostedCheckoutRunsTheAllowedTestPageUntilPaid() throws Exception {
    String refused = order();
    // An order not allowed on the embedded test page shows the refusal and ends pending.
    AppServer.order(refused).embeddedTest = false;
    String[] reply = new String[1];
    ActivityController<HostedCheckoutActivity> screen = open("HostedCheckout", refused, HostedCheckoutActivity.class, reply);
    Web.until(() -> Web.shown(screen.get()).contains("only for eligible TEST orders"));
    screen.get().finish();
    assertEquals("pending", result(screen, reply[0]));

    String order = order();
    ActivityController<HostedCheckoutActivity> hosted = open("HostedCheckout", order, HostedCheckoutActivity.class, reply);
    Web.until(() -> Web.shown(hosted.get()).contains("No real money"));
    // The notice must show again after the activity is recreated.
    hosted.recreate();
    Web.until(() -> Web.shown(hosted.get()).contains("No real money"));
    WebView web = web(hosted.get());
    assertEquals("https://api.uropai.in/checkout/" + order, shadowOf(web).getLastLoadedUrl());
    // A UPI link is held back and confirmed in a dialog before a view intent for it is started.
    assertTrue(navigate(web, "upi://pay?pa=shop@bank&am=49.00", false));
    AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("upi://pay?pa=shop@bank&am=49.00", Web.started(hosted.get()).getDataString());
    // The return page is intercepted too; the screen then waits for the server to report the order
    // paid.
    assertTrue(navigate(web, "https://app.example/payment-return?order=" + order, false));
    AppServer.settle(order, "paid");
    Web.until(() -> hosted.get().isFinishing());
    assertEquals("verified", result(hosted, reply[0]));
  }

  @Test public void webCheckoutVerifiesOrdersAndKeepsTezPagesOnTheirOrigin() throws Exception {
    String order = order();
    String[] reply = new String[1];
    ActivityController<WebCheckoutActivity> screen = open("WebCheckout", order, WebCheckoutActivity.class, reply);
    // Recreating before the page loads checks that the WebView is built again.
    screen.recreate();
    Web.until(() -> Web.find(screen.get(), WebView.class, view -> true) != null);
    // Reaching the return page shows the confirming message until the order settles.
    assertTrue(navigate(web(screen.get()), "https://app.example/payment-return", false));
    Web.until(() -> Web.shown(screen.get()).contains("Confirming payment"));
    AppServer.settle(order, "paid");
    Web.until(() -> screen.get().isFinishing());
    assertEquals("verified", result(screen, reply[0]));

    String tez = order();
    AppServer.order(tez).openUrl = TEZ;
    ActivityController<WebCheckoutActivity> tezScreen = open("WebCheckout", tez, WebCheckoutActivity.class, reply);
    Web.until(() -> Web.shown(tezScreen.get()).contains("UPI checkout"));
    WebView web = web(tezScreen.get());
    assertEquals(TEZ, shadowOf(web).getLastLoadedUrl());
    // On the wallet page, a user tap to another origin is blocked, a tap to another page of the
    // same origin loads, and a wallet-scheme link is started in its mapped app package.
    assertTrue(navigate(web, "https://evil.example/pay", true));
    assertFalse(navigate(web, "https://tezgateway.com/pay/tez/next12345", true));
    assertTrue(navigate(web, "tez://upi/pay?pa=shop@bank", true));
    assertEquals("com.google.android.apps.nbu.paisa.user", Web.started(tezScreen.get()).getPackage());
  }

  @Test public void walletModeFromTheWebAppReturnsToMainActivity() throws Exception {
    WebView app = main.getBridge().getWebView();
    // MainActivity's own WebView hands a wallet checkout URL to WebCheckoutActivity with no order
    // extra.
    assertTrue(navigate(app, TEZ, false));
    Intent intent = Web.started(main);
    assertEquals(TEZ, intent.getStringExtra("verifiedTezUrl"));
    assertNull(intent.getStringExtra("order"));
    // Built from that intent and recreated, the wallet screen returns to the app through the
    // payment-return link and finishes.
    ActivityController<WebCheckoutActivity> wallet = Robolectric.buildActivity(WebCheckoutActivity.class, intent).setup().recreate();
    assertTrue(navigate(web(wallet.get()), "https://app.example/payment-return", false));
    assertEquals("ruready://payment-return", Web.started(wallet.get()).getDataString());
    assertTrue(wallet.get().isFinishing());
  }

  @Test public void coinCheckoutResolvesOnlyTheOpenedOrdersPayment() throws Exception {
    JSONObject options = new JSONObject().put("providerOrderId", "order_abc").put("keyId", "rzp_test_key")
      .put("amountPaise", 4900).put("currency", "INR");
    String[] ids = {"order_abc", "order_other"};
    // The first pass pays order_abc and gets its signature back. The second reports a payment for
    // another order, which must be refused.
    for (String paid : ids) {
      String reply = Web.send("CoinCheckout", "open", options);
      // Created only: Razorpay's own screens may animate without end under a looper idled to rest.
      ActivityController<CoinCheckoutActivity> screen = Robolectric.buildActivity(CoinCheckoutActivity.class, Web.started(main)).create();
      if (paid.equals("order_abc")) {
        assertEquals("com.razorpay.CheckoutActivity", Web.started(screen.get()).getComponent().getClassName());
      }
      screen.get().onPaymentSuccess("pay_123", PaymentDataFactory.of("pay_123", paid, "a".repeat(64)));
      // The screen's result intent goes back to MainActivity, which resolves the held open reply.
      shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
      JSONObject result = Web.reply(reply);
      if (paid.equals("order_abc")) assertEquals("a".repeat(64), result.getJSONObject("data").getString("signature"));
      else assertTrue(Web.error(result).startsWith("Checkout closed or failed"));
    }
    String reply = Web.send("CoinCheckout", "open", options);
    ActivityController<CoinCheckoutActivity> failed = Robolectric.buildActivity(CoinCheckoutActivity.class, Web.started(main)).create();
    // A provider error also fails the promise with the closed or failed message.
    failed.get().onPaymentError(2, "cancelled", null);
    shadowOf(main).receiveResult(failed.getIntent(), shadowOf(failed.get()).getResultCode(), null);
    assertTrue(Web.error(Web.reply(reply)).startsWith("Checkout closed or failed"));
    // A currency other than INR is refused. put changes options itself, so this check stays last.
    assertEquals("Invalid checkout order", Web.error(Web.call("CoinCheckout", "open", options.put("currency", "USD"))));
  }

  @Test public void rechargeBuysAPackAndResumesThePendingOrder() throws Exception {
    Intent intent = new Intent(main, CallRechargeActivity.class).putExtra("token", TOKEN);
    ActivityController<CallRechargeActivity> screen = Robolectric.buildActivity(CallRechargeActivity.class, intent).setup();
    // The pack list loads from the server and must load again after recreation.
    Web.until(() -> Web.shown(screen.get()).contains("100 coins  ·  ₹49.00"));
    screen.recreate();
    Web.until(() -> Web.shown(screen.get()).contains("100 coins  ·  ₹49.00"));
    // Picking a pack creates an order on the server and opens WebCheckoutActivity for it.
    Web.button(screen.get(), "100 coins  ·  ₹49.00").performClick();
    Intent checkout = Web.started(screen.get());
    assertEquals(WebCheckoutActivity.class.getName(), checkout.getComponent().getClassName());
    String order = checkout.getStringExtra("order");
    assertNotNull(AppServer.order(order));

    ActivityController<CallRechargeActivity> again = Robolectric.buildActivity(CallRechargeActivity.class,
      new Intent(main, CallRechargeActivity.class).putExtra("token", TOKEN)).setup();
    // A second recharge screen finds the unfinished order and offers to continue it with the same
    // order id.
    Web.until(() -> Web.shown(again.get()).contains("Continue pending recharge"));
    Web.button(again.get(), "Continue pending recharge").performClick();
    assertEquals(order, Web.started(again.get()).getStringExtra("order"));
    // A successful checkout result makes the recharge screen finish with RESULT_OK.
    shadowOf(again.get()).receiveResult(checkout, Activity.RESULT_OK, null);
    assertEquals(Activity.RESULT_OK, shadowOf(again.get()).getResultCode());
    assertTrue(again.get().isFinishing());
  }

  @Test public void checkoutPluginsRejectBadInput() throws Exception {
    // Each web-page checkout plugin refuses an order id of the wrong form.
    for (String plugin : new String[] {"BrowserCheckout", "HostedCheckout", "WebCheckout"}) {
      assertEquals("Invalid checkout session", Web.error(Web.call(plugin, "open",
        new JSONObject().put("orderId", "NOT-AN-ORDER").put("accessToken", TOKEN))));
    }
  }

  @Test public void checkoutRules() {
    // Only the exact checkout path is allowed. A query, a port, an encoded slash or a too-short
    // wallet path is refused.
    assertTrue(CheckoutDestination.allowed("https://api.uropai.in/checkout/abc-123"));
    assertFalse(CheckoutDestination.allowed("https://api.uropai.in/checkout/abc?x=1"));
    assertFalse(CheckoutDestination.allowed("https://api.uropai.in:8443/checkout/abc"));
    assertFalse(CheckoutDestination.allowed("https://api.uropai.in/checkout/a%2Fb"));
    assertFalse(CheckoutDestination.allowed("https://tezgateway.com/pay/tez/short"));
    assertTrue(CheckoutDestination.tezCheckout(TEZ));
    assertFalse(CheckoutDestination.tezCheckout("https://api.uropai.in/checkout/abc"));
    assertTrue(CheckoutDestination.tezOrigin("https://tezgateway.com/anything"));

    // The return page may carry a query, but no extra path segment, user info or port.
    assertTrue(PaymentIntentPolicy.returnPage("https://app.example/payment-return?order=1"));
    assertFalse(PaymentIntentPolicy.returnPage("https://app.example/payment-return/x"));
    assertFalse(PaymentIntentPolicy.returnPage("https://user@app.example/payment-return"));
    assertFalse(PaymentIntentPolicy.returnPage("https://app.example:444/payment-return"));
    // Payment data must be a pay link with a non-empty pa; a mandate link or text that is not a
    // URI is refused.
    assertTrue(PaymentIntentPolicy.paymentData("upi://pay?pn=Shop&pa=shop@bank"));
    assertFalse(PaymentIntentPolicy.paymentData("upi://pay?pa=&pn=Shop"));
    assertFalse(PaymentIntentPolicy.paymentData("upi://mandate?pa=shop@bank"));
    assertFalse(PaymentIntentPolicy.paymentData("upi pay"));
    // Each wallet scheme maps to one app package, while plain upi links and unparseable input give
    // null.
    assertEquals("com.google.android.apps.nbu.paisa.user", PaymentIntentPolicy.tezPaymentPackage("gpay://upi/pay?pa=a"));
    assertEquals("com.phonepe.app", PaymentIntentPolicy.tezPaymentPackage("phonepe://pay?pa=a"));
    assertEquals("net.one97.paytm", PaymentIntentPolicy.tezPaymentPackage("paytmmp://pay?pa=a"));
    assertNull(PaymentIntentPolicy.tezPaymentPackage("upi://pay?pa=a"));
    assertNull(PaymentIntentPolicy.tezPaymentPackage("::"));
    assertTrue(PaymentIntentPolicy.tezScanner("upi://scan"));
    assertFalse(PaymentIntentPolicy.tezScanner("upi://pay?pa=a"));
  }
}
