/*
 * Exercises the call flow end to end under Robolectric against the stub server. The web layer's
 * CallMedia plugin starts each call, the ringing and call screens are driven through their
 * buttons, and the server's call status is read back over CallHttp with either side's token. Each
 * test gets a fresh MainActivity from Web.start, while one server runs for the whole class. The
 * current call id, the held start callback and the ringing controller live in fields, so startCall
 * must run before openCall's later steps and before untilStatus. Media state is checked through
 * fields of the ZegoExpressEngine instance, and push handling through RuReadyMessagingService and
 * the notification shadow.
 */
package com.sollarel.ruready.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.media.ToneGenerator;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import im.zego.zegoexpress.ZegoExpressEngine;
import im.zego.zegoexpress.constants.ZegoUpdateType;
import im.zego.zegoexpress.entity.ZegoStream;
import im.zego.zegoexpress.entity.ZegoUser;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToneGenerator;

import stub.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallTest {
  /**
   * Bearer tokens of the two sides of a call; a test picks one to act as the caller's phone or the
   * callee's.
   */
  static final String CALLER = "caller-token-0123456789";
  static final String CALLEE = "callee-token-0123456789";
  private MainActivity main;
  /**
   * Call id of the current test, taken from a random UUID by startCall or by the test itself.
   */
  private String id;
  /**
   * Callback id of the CallMedia start message; its reply comes back only once the ringing
   * screen's result reaches MainActivity, and it then carries data.ended.
   */
  private String start;
  /**
   * Controller of the ringing screen that the last start opened.
   */
  private ActivityController<RingingActivity> ringing;

  /**
   * One stub server serves every test in the class and is stopped after the last one.
   */
  @BeforeClass public static void server() throws Exception { AppServer.start(); }

  @AfterClass public static void stopServer() { AppServer.stop(); }

  /**
   * Every test begins with a new MainActivity, with static plugin state and collected replies
   * reset.
   */
  @Before public void open() { main = Web.start(); }

  /** The media engine once it publishes the given stream. */
  static ZegoExpressEngine media(String stream) {
    // Polls through Web.until, which runs the main looper. It returns only once an engine exists
    // and is publishing exactly this stream id, and fails on Web.until's timeout otherwise.
    Web.until(() -> ZegoExpressEngine.getEngine() != null && stream.equals(ZegoExpressEngine.getEngine().publishing));
    return ZegoExpressEngine.getEngine();
  }

  static JSONObject as(String token, String id, String path, String method) throws Exception {
    // Sends the request as the holder of the given token, with a video session type whatever the
    // call's type. The path is appended to the call's resource, so an empty path reads the call
    // and /answer or /end change it.
    return CallHttp.request(new CallMediaPlugin.Session(id, token, "video"), path, method, null);
  }

  /** A closed call screen sends /end on its network thread, so the server sees it a little later. */
  private void untilStatus(String token, String status) {
    Web.until(() -> {
      // A request that throws, for example before the call exists, counts as not yet matching, so
      // the poll goes on.
      try { return status.equals(as(token, id, "", "GET").getString("status")); } catch (Exception e) { return false; }
    });
  }

  private void startCall(String type, boolean incoming) throws Exception {
    // A random id per call keeps calls from earlier tests on the shared server apart.
    id = UUID.randomUUID().toString();
    // The caller's phone places the call first.
    as(CALLER, id, "", "GET");
    // send does not wait, because start's reply is held until the call ends. The incoming flag
    // picks this phone's token: false acts as the caller and true as the callee.
    start = Web.send("CallMedia", "start", new JSONObject().put("callId", id).put("accessToken", incoming ? CALLEE : CALLER)
      .put("type", type).put("apiUrl", "https://app.example/api").put("incoming", incoming));
    // Both directions first open RingingActivity from MainActivity; Web.next fails if anything
    // else was started.
    ringing = Web.next(main, RingingActivity.class);
  }

  /** An outgoing call that the other side answers; its media reaches this phone. */
  private ActivityController<CallActivity> openCall(String type) throws Exception {
    startCall(type, false);
    assertTrue(Web.shown(ringing.get()).contains("Calling…"));
    // The callee answers through the server while this phone still rings as the caller.
    as(CALLEE, id, "/answer", "POST");
    Web.until(() -> ringing.get().isFinishing());
    ActivityController<CallActivity> call = Web.next(ringing.get(), CallActivity.class);
    // The controller is walked through pause, stop and destroy by hand so the ringing screen's
    // teardown code runs.
    ringing.pause().stop().destroy();
    // The caller publishes id_1. The remote stream id_2 is then announced to the engine's handler
    // as an ADD update for the room named by the call id.
    media(id + "_1");
    ZegoStream peer = new ZegoStream();
    peer.streamID = id + "_2";
    peer.user = new ZegoUser(id + "_2");
    ArrayList<ZegoStream> streams = new ArrayList<>();
    streams.add(peer);
    ZegoExpressEngine.getEngine().handler.onRoomStreamUpdate(id, ZegoUpdateType.ADD, streams, new JSONObject());
    return call;
  }

  @Test public void outgoingCallRingsConnectsAndEnds() throws Exception {
    ActivityController<CallActivity> call = openCall("video");
    ZegoExpressEngine engine = ZegoExpressEngine.getEngine();
    assertEquals(AppServer.MEDIA_APP_ID, engine.profile.appID);
    assertNotNull(engine.preview);
    // The call screen must show the server's peerName, a running timer still under ten seconds
    // ("00:0") and the coin balance pill.
    String peer = as(CALLER, id, "", "GET").getString("peerName");
    Web.until(() -> Web.shown(call.get()).contains(peer) && Web.shown(call.get()).contains("00:0")
      && Web.shown(call.get()).contains("Coin balance"));

    // Ending from the web layer: the end reply reports success, and the ringing screen's cancelled
    // result later resolves the held start reply.
    String end = Web.send("CallMedia", "end", new JSONObject());
    Web.until(() -> call.get().isFinishing());
    call.pause().stop().destroy();
    assertTrue(Web.reply(end).getBoolean("success"));
    // Delivering the ringing screen's result to MainActivity is what makes the held start reply
    // come back.
    shadowOf(main).receiveResult(ringing.getIntent(), Activity.RESULT_CANCELED, null);
    assertTrue(Web.reply(start).getJSONObject("data").getBoolean("ended"));
    untilStatus(CALLEE, "ended");
    // Ending the call must also destroy the media engine.
    assertNull(ZegoExpressEngine.getEngine());
  }

  @Test public void declinedCallPlaysBusyAndCloses() throws Exception {
    // Clears tones recorded by earlier tests so the busy tone found below comes from this call.
    ShadowToneGenerator.reset();
    startCall("audio", false);
    // The callee hanging up before answering is what this phone shows as a decline.
    as(CALLEE, id, "/end", "POST");
    Web.until(() -> ringing.get().isFinishing());
    assertTrue(Web.shown(ringing.get()).contains("Call declined"));
    assertTrue(ShadowToneGenerator.getPlayedTones().stream().anyMatch(tone -> tone.type() == ToneGenerator.TONE_SUP_BUSY));
    ringing.pause().stop().destroy();
    shadowOf(main).receiveResult(ringing.getIntent(), Activity.RESULT_CANCELED, null);
    assertTrue(Web.reply(start).getJSONObject("data").getBoolean("ended"));
  }

  @Test public void incomingCallOffersAnswerAndDecline() throws Exception {
    startCall("audio", true);
    Web.button(ringing.get(), "Decline").performClick();
    // Decline finishes the screen at once, with no looper wait, while the server update is polled
    // for afterwards.
    assertTrue(ringing.get().isFinishing());
    untilStatus(CALLER, "declined");
    ringing.pause().stop().destroy();
    shadowOf(main).receiveResult(ringing.getIntent(), Activity.RESULT_CANCELED, null);
    // Waits for the first call's start reply before a second call is placed on the same
    // MainActivity.
    Web.reply(start);

    startCall("audio", true);
    Web.button(ringing.get(), "Answer").performClick();
    Web.until(() -> ringing.get().isFinishing());
    // Answering leaves a media grant in the plugin's pending session.
    assertFalse(CallMediaPlugin.pending.mediaGrant.isEmpty());
    Web.next(ringing.get(), CallActivity.class);
    // The callee publishes id_2, and an audio call opens no camera preview.
    assertNull(media(id + "_2").preview);
    assertEquals("active", as(CALLER, id, "", "GET").getString("status"));
  }

  /**
   * Builds a push as the messaging service receives it: kind selects call or call_end, resourceId
   * carries the call id, and ringToken may be null.
   */
  private static RemoteMessage push(String kind, String callId, String ringToken) {
    Bundle data = new Bundle();
    data.putString("kind", kind);
    data.putString("resourceId", callId);
    data.putString("ringToken", ringToken);
    return new RemoteMessage(data);
  }

  @Test public void pushedCallRingsFromTheNotificationAndCallEndClosesIt() throws Exception {
    // Notification posting is granted, and the app's own notifications switch is turned on in its
    // preferences, before any push arrives.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    RuReadyMessagingService service = Robolectric.buildService(RuReadyMessagingService.class).create().get();
    service.getSharedPreferences("notifications", 0).edit().putBoolean("enabled", true).commit();
    NotificationManager manager = service.getSystemService(NotificationManager.class);
    // The first pass answers from the notification. The second lets the caller hang up and checks
    // that the call_end push clears the ringing.
    for (boolean answer : new boolean[] {true, false}) {
      id = UUID.randomUUID().toString();
      as(CALLER, id, "", "GET");
      service.onMessageReceived(push("call", id, AppServer.ringToken(id, "audio")));
      // Call notifications are posted under the call id's hashCode, so each call has its own.
      Notification notification = shadowOf(manager).getNotification(id.hashCode());
      Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
      assertEquals(id, intent.getStringExtra("callId"));
      // The screen is built from the notification's saved intent, as a tap on the notification
      // would open it.
      ringing = Robolectric.buildActivity(RingingActivity.class, intent).setup();
      Web.until(() -> Web.shown(ringing.get()).contains("Incoming audio call"));
      if (answer) {
        Web.button(ringing.get(), "Answer").performClick();
        Web.until(() -> ringing.get().isFinishing());
        ActivityController<CallActivity> call = Web.next(ringing.get(), CallActivity.class);
        ringing.pause().stop().destroy();
        assertEquals("active", as(CALLER, id, "", "GET").getString("status"));
        call.get().endCall();
        call.pause().stop().destroy();
        // Ending the call clears the plugin's pending session.
        assertNull(CallMediaPlugin.pending);
      } else {
        // The caller ends the call on the server. The call_end push must then cancel the
        // notification and close the ringing screen.
        as(CALLER, id, "/end", "POST");
        service.onMessageReceived(push("call_end", id, null));
        assertNull(shadowOf(manager).getNotification(id.hashCode()));
        Web.until(() -> ringing.get().isFinishing());
      }
    }
  }

  @Test public void pushedMessageShowsOnlyWhileNotificationsAreOn() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    // The web layer reaches Capacitor's PushNotifications plugin, which capacitor.plugins.json lists.
    assertEquals("granted", Web.call("PushNotifications", "checkPermissions", new JSONObject()).getJSONObject("data").getString("receive"));
    RuReadyMessagingService service = Robolectric.buildService(RuReadyMessagingService.class).create().get();
    NotificationManager manager = service.getSystemService(NotificationManager.class);
    Bundle data = new Bundle();
    // A push with a title and body in its notification keys, and no call kind.
    data.putString("gcm.n.e", "1");
    data.putString("gcm.notification.title", "Hello");
    data.putString("gcm.notification.body", "A new message");
    service.onMessageReceived(new RemoteMessage(data));
    // While the app's notifications switch is still off, nothing is posted under id 101.
    assertNull(shadowOf(manager).getNotification(101));
    service.getSharedPreferences("notifications", 0).edit().putBoolean("enabled", true).commit();
    service.onMessageReceived(new RemoteMessage(data));
    Notification notification = shadowOf(manager).getNotification(101);
    assertEquals("Hello", shadowOf(notification).getContentTitle());
    // Tapping a message notification opens MainActivity.
    assertEquals(MainActivity.class.getName(),
      shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test public void rechargeDuringACallPausesTheMediaUntilItReturns() throws Exception {
    ActivityController<CallActivity> call = openCall("video");
    ZegoExpressEngine engine = ZegoExpressEngine.getEngine();
    // Muting first shows that the recharge pause keeps the user's own mute.
    Web.button(call.get(), "Mute").performClick();
    Web.button(call.get(), "Coins").performClick();
    // Coins only informs the web layer by dispatching a DOM event in MainActivity's WebView; the
    // web side then answers through rechargeSession.
    Web.until(() -> "window.dispatchEvent(new Event('ruready:call-recharge'));"
      .equals(shadowOf(main.getBridge().getWebView()).getLastEvaluatedJavascript()));
    assertTrue(Web.call("CallMedia", "rechargeSession", new JSONObject().put("accessToken", CALLER)).getBoolean("success"));
    // rechargeSession makes the call screen start the recharge screen for a result, with the
    // caller's token in its token extra.
    Intent recharge = shadowOf(call.get()).getNextStartedActivityForResult().intent;
    assertEquals(CALLER, recharge.getStringExtra("token"));
    // While the recharge screen is open, the microphone is muted and the camera is off.
    assertTrue(engine.microphoneMuted);
    assertFalse(engine.cameraEnabled);
    // On return, even when cancelled, the camera comes back while the mute chosen before the
    // recharge stays.
    shadowOf(call.get()).receiveResult(recharge, Activity.RESULT_CANCELED, null);
    assertTrue(engine.microphoneMuted);
    assertTrue(engine.cameraEnabled);
  }

  @Test public void callControlsReachTheMediaAndAFailureEndsTheCall() throws Exception {
    ActivityController<CallActivity> call = openCall("video");
    ZegoExpressEngine engine = ZegoExpressEngine.getEngine();
    Web.button(call.get(), "Mute").performClick();
    assertTrue(engine.microphoneMuted);
    Web.button(call.get(), "Camera off").performClick();
    assertFalse(engine.cameraEnabled);
    Web.button(call.get(), "Flip").performClick();
    // Flip switches away from the front camera.
    assertFalse(engine.frontCamera);
    // The speaker button is polled for because it appears only after a wait; its label then flips
    // to the other state.
    Web.until(() -> Web.shown(call.get()).contains("Speaker on"));
    Web.button(call.get(), "Speaker on").performClick();
    Web.until(() -> Web.shown(call.get()).contains("Speaker off"));
    assertTrue(Web.shown(call.get()).contains("Unmute") && Web.shown(call.get()).contains("Camera on"));

    // Once the server issues new media tokens for the call, the engine's token must change without
    // any user action.
    String before = engine.token;
    AppServer.renewMediaTokens(id);
    Web.until(() -> !before.equals(engine.token));

    // A fatal engine error, here code 1, closes the call screen and ends the call on the server.
    engine.handler.onFatalError(1);
    Web.until(() -> call.get().isFinishing());
    untilStatus(CALLEE, "ended");
  }

  @Test public void alertSettingsOpensTheFullScreenSettingWhenNotAllowed() throws Exception {
    // The method reports success, and because full-screen intents are not allowed here, it opens
    // the system page for that permission.
    assertTrue(Web.call("CallMedia", "alertSettings", new JSONObject()).getBoolean("success"));
    assertFalse(main.getSystemService(NotificationManager.class).canUseFullScreenIntent());
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(main).getNextStartedActivity().getAction());
  }

  @Test public void callMediaRejectsBadInput() throws Exception {
    JSONObject call = new JSONObject().put("callId", UUID.randomUUID().toString()).put("accessToken", CALLER)
      .put("type", "video").put("apiUrl", "https://app.example/api");
    // Each bad case edits a copy parsed from call's text, so the base request stays valid for the
    // start below. An unknown type or an apiUrl on another host is refused.
    assertEquals("Invalid call request", Web.error(Web.call("CallMedia", "start", new JSONObject(call.toString()).put("type", "chat"))));
    assertEquals("Invalid call request", Web.error(Web.call("CallMedia", "start", new JSONObject(call.toString()).put("apiUrl", "https://evil.example/api"))));
    // With no call open, rechargeSession is refused.
    assertEquals("Call is no longer open", Web.error(Web.call("CallMedia", "rechargeSession", new JSONObject())));
    // A valid start opens ringing, and a second start with the same request is refused while that
    // call is open.
    Web.send("CallMedia", "start", call);
    Web.next(main, RingingActivity.class);
    assertEquals("A call is already open", Web.error(Web.call("CallMedia", "start", call)));
  }

  @Test public void callRules() throws Exception {
    CallDurationClock clock = new CallDurationClock();
    // Before start the clock reads zero whatever the time.
    assertEquals("00:00", clock.label(5000));
    clock.start(1000);
    // Started at 1000 ms, the clock shows 41 seconds at 42 000 ms.
    assertEquals("00:41", clock.label(42_000));
    // As the asserts pin, a server count of 30 or of 100 given at 41 000 ms both leave 40 seconds.
    clock.synchronize(30, 41_000);
    assertEquals(40, clock.seconds(41_000));
    clock.synchronize(100, 41_000);
    assertEquals(40, clock.seconds(41_000));
    CallDurationClock joined = new CallDurationClock();
    // A clock that was never started takes the server count: 75 seconds shows as 01:15.
    joined.synchronize(75, 0);
    assertEquals("01:15", joined.label(0));

    TextView pill = CallBalancePill.create(main);
    // With billing on and 10 coins per minute, 125 units shows as 2.08, and the description flags
    // the low balance and gives the rate.
    CallBalancePill.update(pill, new JSONObject().put("coinBalanceUnits", 125).put("coins_per_minute", 10).put("billingEnabled", true));
    assertEquals("2.08", pill.getText().toString());
    assertEquals("Low balance. Coin balance 2.08, 10 coins per minute", pill.getContentDescription());
    // Without billing fields, the text drops trailing zeros and shows 2, while the description
    // keeps two places and says the test is free.
    CallBalancePill.update(pill, new JSONObject().put("coinBalanceUnits", 120));
    assertEquals("2", pill.getText().toString());
    assertEquals("Coin balance 2.00. This test is free", pill.getContentDescription());
    assertEquals(View.VISIBLE, pill.getVisibility());
    // A null or a negative balance hides the pill.
    CallBalancePill.update(pill, new JSONObject().put("coinBalanceUnits", JSONObject.NULL));
    assertEquals(View.GONE, pill.getVisibility());
    CallBalancePill.update(pill, new JSONObject().put("coinBalanceUnits", -5));
    assertEquals(View.GONE, pill.getVisibility());

    // At 5 coins per minute, 150 counts as low and 151 does not. A false flag, a negative balance
    // or a zero rate are not low in these cases.
    assertTrue(LowBalancePolicy.low(true, true, 150, 5));
    assertFalse(LowBalancePolicy.low(true, true, 151, 5));
    assertFalse(LowBalancePolicy.low(false, true, 0, 5));
    assertFalse(LowBalancePolicy.low(true, false, 0, 5));
    assertFalse(LowBalancePolicy.low(true, true, -1, 5));
    assertFalse(LowBalancePolicy.low(true, true, 0, 0));

    // A media grant is sent instead of the bearer token, which here belongs to nobody in the call;
    // a ring token alone reaches the call through /ring/.
    id = UUID.randomUUID().toString();
    as(CALLER, id, "", "GET");
    CallMediaPlugin.Session granted = new CallMediaPlugin.Session(id, "stranger-token-0123456789", "video");
    granted.mediaGrant = as(CALLEE, id, "/answer", "POST").getString("mediaGrant");
    assertEquals("active", CallHttp.request(granted, "", "GET", null).getString("status"));
    CallMediaPlugin.Session rung = new CallMediaPlugin.Session(id, "", "video", true, AppServer.ringToken(id, "video"));
    assertEquals("active", CallHttp.request(rung, "", "GET", null).getString("status"));
  }
}
