/*
 * Stand-in for the app's server, which can't be had here: one HTTPS server on 127.0.0.1:443 behind
 * app.example, checkout.example and checkout-service.example (stubs/server/hosts, read through
 * -Djdk.net.hosts.file), with its key in the trust store that -Djavax.net.ssl.trustStore names.
 * It keeps users (by bearer token), coin balances, packs, orders and calls in memory, and answers
 * the paths the app calls. It is a billing stand-in: orders stay unpaid; only test code settles
 * one (settle). The other phone's actions are the same endpoints called with its own credentials.
 */
package stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppServer {
  /** The media service's app id that /media hands out with each token. */
  public static final long MEDIA_APP_ID = 1234567890L;
  static final int COINS_PER_MINUTE = 10;
  /** A balance unit is a sixtieth of a coin, so a call spends COINS_PER_MINUTE units a second. */
  static final long STARTING_UNITS = 100 * 60;
  static final long RING_MILLIS = 45_000;
  static final String[][] PACKS = {{"pack-100", "100", "4900"}, {"pack-500", "500", "19900"}};

  private static HttpsServer server;
  private static final SecureRandom random = new SecureRandom();
  private static final byte[] secret = new byte[32];
  private static final Map<String, Long> balances = new HashMap<>();
  private static final Map<String, Order> orders = new HashMap<>();
  private static final Map<String, Call> calls = new HashMap<>();

  public static final class Order {
    final String id = UUID.randomUUID().toString();
    final String user;
    final String pack;
    final String requestKey;
    String status = "pending";
    String providerStatus = "CREATED";
    /** Test code may point the checkout elsewhere (a tez page) or refuse the embedded test checkout. */
    public volatile String openUrl = "https://api.uropai.in/checkout/" + id;
    public volatile boolean embeddedTest = true;

    Order(String user, String pack, String requestKey) {
      this.user = user;
      this.pack = pack;
      this.requestKey = requestKey;
    }
  }

  static final class Call {
    final String id;
    String type = "video";
    String status = "ringing";
    String caller;
    String callee;
    String grant;
    long createdAt = System.currentTimeMillis();
    long answeredAt;
    long endedAt;
    final Map<String, String> mediaTokens = new HashMap<>();

    Call(String id) { this.id = id; }
  }

  /** Starts with empty state; a server left running is stopped first. */
  public static synchronized void start() throws Exception {
    stop();
    balances.clear();
    orders.clear();
    calls.clear();
    random.nextBytes(secret);
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    managers.init(keys, password);
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
    context.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/api/", AppServer::handle);
    server.start();
  }

  public static synchronized void stop() {
    if (server != null) server.stop(0);
    server = null;
  }

  /** Test code only: the payment provider's verdict, "paid" or "failed". A paid order adds its coins. */
  public static synchronized void settle(String orderId, String status) throws Exception {
    Order order = orders.get(orderId);
    if (!"pending".equals(order.status)) return;
    order.status = status;
    order.providerStatus = "paid".equals(status) ? "COMPLETED" : "FAILED";
    if ("paid".equals(status)) balances.put(order.user, balance(order.user) + coins(order.pack) * 60);
  }

  public static synchronized Order order(String id) {
    return orders.get(id);
  }

  /** What the push service would carry: a ring token for this call, valid for the next two minutes. */
  public static synchronized String ringToken(String callId, String type) throws Exception {
    calls.computeIfAbsent(callId, Call::new).type = type;
    long expiry = System.currentTimeMillis() / 1000 + 120;
    return sha256(callId) + "." + expiry + "." + sign(callId + "." + expiry);
  }

  /** The media service's tokens expire; this hands each side of the call a fresh one. */
  public static synchronized void renewMediaTokens(String callId) {
    calls.get(callId).mediaTokens.replaceAll((side, token) -> newSecret());
  }

  private static void handle(HttpExchange exchange) {
    int code = 200;
    String reply;
    try {
      byte[] body;
      try (InputStream in = exchange.getRequestBody()) { body = in.readAllBytes(); }
      synchronized (AppServer.class) {
        reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(4),
          exchange.getRequestHeaders(), body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8))).toString();
      }
    } catch (Refusal refusal) {
      code = refusal.code;
      reply = "{\"error\":\"" + refusal.getMessage() + "\"}";
    } catch (Exception error) {
      code = 400;
      reply = "{\"error\":\"Bad request\"}";
    }
    try {
      byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(code, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    } catch (Exception ignored) {
    } finally {
      exchange.close();
    }
  }

  private static JSONObject route(String method, String path, Headers headers, JSONObject body) throws Exception {
    String[] parts = path.split("/");
    String what = method + " " + (parts.length > 1 ? parts[1] : "");
    String sub = parts.length > 3 ? parts[3] : "";
    if (what.equals("GET me")) return new JSONObject().put("id", user(headers));
    if (what.equals("GET packages")) {
      JSONArray items = new JSONArray();
      for (String[] pack : PACKS) {
        items.put(new JSONObject().put("id", pack[0]).put("coins", Integer.parseInt(pack[1]))
          .put("price_paise", Long.parseLong(pack[2])));
      }
      return new JSONObject().put("items", items);
    }
    if (what.equals("POST orders") && parts.length == 2) return createOrder(user(headers), body);
    if (parts.length >= 3 && "orders".equals(parts[1])) {
      Order order = orders.get(parts[2]);
      if (order == null || !order.user.equals(user(headers))) throw new Refusal(404, "No such order");
      JSONObject state = new JSONObject().put("id", order.id).put("provider", "uropay")
        .put("status", order.status).put("providerStatus", order.providerStatus);
      if (method.equals("GET") && sub.isEmpty()) return state;
      if (method.equals("GET") && sub.equals("checkout")) return state.put("openUrl", order.openUrl);
      if (method.equals("POST") && sub.equals("sync")) return state;
      if (method.equals("GET") && sub.equals("embedded-test")) {
        return new JSONObject().put("allowed", order.embeddedTest && "pending".equals(order.status))
          .put("openUrl", order.openUrl);
      }
    }
    if (parts.length >= 3 && ("calls".equals(parts[1]) || "ring".equals(parts[1]))) {
      return call(method, parts[1], parts[2], sub, headers);
    }
    throw new Refusal(404, "Not found");
  }

  private static JSONObject createOrder(String user, JSONObject body) throws Exception {
    String pack = body.getString("packageId");
    String key = body.getString("requestKey");
    coins(pack);
    Order order = null;
    // The same request key gives the same order back, so a retried purchase is not doubled.
    for (Order existing : orders.values()) {
      if (existing.user.equals(user) && existing.requestKey.equals(key)) order = existing;
    }
    if (order == null) {
      order = new Order(user, pack, key);
      orders.put(order.id, order);
    }
    return new JSONObject().put("id", order.id).put("provider", "uropay").put("status", order.status);
  }

  private static JSONObject call(String method, String kind, String id, String action, Headers headers) throws Exception {
    String grant = headers.getFirst("X-RuReady-Call-Grant");
    Call call = calls.get(id);
    boolean callee;
    if (grant != null) {
      // A media grant works on both paths, for the side that answered.
      if (call == null || !grant.equals(call.grant)) throw new Refusal(403, "Invalid call grant");
      callee = true;
    } else if (kind.equals("ring")) {
      if (call == null || !validRingToken(id, headers.getFirst("X-RuReady-Ring-Token"))) {
        throw new Refusal(403, "Invalid ring token");
      }
      callee = true;
    } else {
      String user = user(headers);
      // A call id the server has not seen starts ringing, placed by whoever asked first.
      if (call == null) calls.put(id, call = new Call(id));
      if (call.caller == null) call.caller = user;
      callee = !user.equals(call.caller);
      if (callee && call.callee == null) call.callee = user;
      if (callee && !user.equals(call.callee)) throw new Refusal(403, "Not in this call");
    }
    long now = System.currentTimeMillis();
    if (call.status.equals("ringing") && now - call.createdAt > RING_MILLIS) finish(call, "missed", now);
    // The call ends once the caller's coins are spent.
    if (call.status.equals("active") && call.caller != null && balance(call.caller) - spent(call, now) <= 0) {
      finish(call, "ended", now);
    }
    String side = callee ? "callee" : "caller";
    if (method.equals("GET") && action.isEmpty()) {
      JSONObject state = new JSONObject().put("status", call.status).put("type", call.type)
        .put("peerName", callee ? (call.caller == null ? "" : call.caller) : (call.callee == null ? "" : call.callee))
        .put("elapsedSeconds", call.answeredAt == 0 ? 0 : ((call.endedAt == 0 ? now : call.endedAt) - call.answeredAt) / 1000)
        .put("coins_per_minute", COINS_PER_MINUTE).put("billingEnabled", true)
        .put("coinBalanceUnits", callee || call.caller == null ? JSONObject.NULL : balance(call.caller) - spent(call, now));
      if (call.mediaTokens.containsKey(side)) state.put("mediaToken", call.mediaTokens.get(side));
      return state;
    }
    if (method.equals("POST") && action.equals("answer")) {
      if (!callee || !call.status.equals("ringing")) throw new Refusal(409, "Call is not ringing");
      call.status = "active";
      call.answeredAt = now;
      call.grant = newSecret();
      return new JSONObject().put("mediaGrant", call.grant);
    }
    if (method.equals("POST") && action.equals("end")) {
      if (call.status.equals("ringing")) finish(call, callee ? "declined" : "ended", now);
      if (call.status.equals("active")) finish(call, "ended", now);
      return new JSONObject();
    }
    if (method.equals("POST") && action.equals("media")) {
      if (!call.status.equals("active")) throw new Refusal(409, "Call is not active");
      call.mediaTokens.put(side, newSecret());
      return new JSONObject().put("appId", MEDIA_APP_ID).put("token", call.mediaTokens.get(side));
    }
    throw new Refusal(404, "Not found");
  }

  private static void finish(Call call, String status, long now) {
    if (call.status.equals("active") && call.caller != null) {
      balances.put(call.caller, Math.max(0, balance(call.caller) - spent(call, now)));
    }
    call.status = status;
    call.endedAt = now;
  }

  private static long spent(Call call, long now) {
    if (!call.status.equals("active")) return 0;
    return (now - call.answeredAt) / 1000 * COINS_PER_MINUTE;
  }

  private static long balance(String user) {
    return balances.getOrDefault(user, STARTING_UNITS);
  }

  private static long coins(String pack) throws Refusal {
    for (String[] item : PACKS) if (item[0].equals(pack)) return Long.parseLong(item[1]);
    throw new Refusal(400, "No such pack");
  }

  /** A user is known by the bearer token it signed in with. */
  private static String user(Headers headers) throws Exception {
    String authorization = headers.getFirst("Authorization");
    if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() < 27) {
      throw new Refusal(401, "Sign in");
    }
    return "user-" + sha256(authorization.substring(7)).substring(0, 8);
  }

  /** Ring tokens read sha256(callId).expirySeconds.hmac(callId.expirySeconds). */
  private static boolean validRingToken(String callId, String token) throws Exception {
    if (token == null || !token.matches("[a-f0-9]{64}\\.\\d{10}\\.[a-f0-9]{64}")) return false;
    String[] parts = token.split("\\.");
    return Long.parseLong(parts[1]) > System.currentTimeMillis() / 1000
      && parts[0].equals(sha256(callId))
      && MessageDigest.isEqual(parts[2].getBytes(StandardCharsets.UTF_8),
        sign(callId + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
  }

  private static String sha256(String value) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
  }

  private static String sign(String value) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret, "HmacSHA256"));
    return hex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
  }

  private static String newSecret() {
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    return hex(bytes);
  }

  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte value : bytes) out.append(String.format("%02x", value & 255));
    return out.toString();
  }

  private static final class Refusal extends Exception {
    final int code;

    Refusal(int code, String message) {
      super(message);
      this.code = code;
    }
  }
}
