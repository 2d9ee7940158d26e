/*
 * Sends one JSON request for a call session to the fixed API host and returns the parsed JSON
 * reply. The session picks both the route and the credential header: a non-empty ring token
 * switches the path to /ring/, and a media grant takes precedence over either token. A non-200
 * status or a reply over 32 KiB throws.
 */
package com.sollarel.ruready.hybrid;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class CallHttp {
  static final String CLIENT_VERSION = "26";

  static JSONObject request(
    CallMediaPlugin.Session session, String path, String method, JSONObject body
  ) throws Exception {
    // An empty ring token gives /calls/{id}{path}, otherwise /ring/{id}{path}; ringToken must be
    // non-null here.
    String endpoint = session.ringToken.isEmpty() ? "/calls/" : "/ring/";
    URL url = new URL("https://app.example/api" + endpoint + session.id + path);
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    try {
      // Redirects are not followed, so a 3xx response reaches the status check and is rejected.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod(method);
      connection.setConnectTimeout(7000);
      connection.setReadTimeout(7000);
      connection.setRequestProperty("X-Ruready-App", session.appId);
      connection.setRequestProperty("X-RuReady-Client-Version", CLIENT_VERSION);
      // Exactly one credential header is sent: the grant first, else the bearer access token when
      // there is no ring token, else the ring token.
      if (!session.mediaGrant.isEmpty()) {
        connection.setRequestProperty("X-RuReady-Call-Grant", session.mediaGrant);
      } else if (session.ringToken.isEmpty()) {
        connection.setRequestProperty("Authorization", "Bearer " + session.accessToken);
      } else {
        connection.setRequestProperty("X-RuReady-Ring-Token", session.ringToken);
      }
      if (method.equals("POST")) {
        // A POST without a body still sends "{}", so the server gets valid JSON.
        String payload = body == null ? "{}" : body.toString();
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        // Fixed-length mode sends Content-Length and streams the bytes without buffering them
        // again.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(bytes);
        }
      }
      if (connection.getResponseCode() != 200) {
        throw new Exception("Call request unavailable");
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[2048];
      try (InputStream input = connection.getInputStream()) {
        int read;
        while ((read = input.read(buffer)) != -1) {
          // The check runs before writing, so a reply of exactly 32768 bytes is accepted and one
          // byte more throws.
          if (output.size() + read > 32 * 1024) throw new Exception("Invalid response");
          output.write(buffer, 0, read);
        }
      }
      return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
    } finally {
      // Runs on success and on every failure path.
      connection.disconnect();
    }
  }
}
