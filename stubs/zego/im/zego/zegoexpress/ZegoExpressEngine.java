/*
 * Stand-in for the Zego Express SDK's engine (not served from a registry): only the members that
 * ZegoCallMedia calls. It keeps the event handler and the controls' state, answers loginRoom with
 * error 0 for a non-empty token, and reports publishing, playing and audio-route changes to the
 * handler on the main looper, as the SDK does. Tests fire the peer's events through handler.
 */
package im.zego.zegoexpress;

import android.os.Handler;
import android.os.Looper;

import im.zego.zegoexpress.callback.IZegoDestroyCompletionCallback;
import im.zego.zegoexpress.callback.IZegoEventHandler;
import im.zego.zegoexpress.callback.IZegoRoomLoginCallback;
import im.zego.zegoexpress.constants.ZegoAudioRoute;
import im.zego.zegoexpress.constants.ZegoPlayerState;
import im.zego.zegoexpress.constants.ZegoPublishChannel;
import im.zego.zegoexpress.constants.ZegoPublisherState;
import im.zego.zegoexpress.entity.ZegoCanvas;
import im.zego.zegoexpress.entity.ZegoEngineProfile;
import im.zego.zegoexpress.entity.ZegoRoomConfig;
import im.zego.zegoexpress.entity.ZegoUser;
import im.zego.zegoexpress.entity.ZegoVideoConfig;

import org.json.JSONObject;

public class ZegoExpressEngine {
  /** Error code the stand-in answers for a login without a token. */
  public static final int TOKEN_MISSING = 1002033;
  private static ZegoExpressEngine engine;

  public final ZegoEngineProfile profile;
  public final IZegoEventHandler handler;
  private final Handler main = new Handler(Looper.getMainLooper());
  public String room;
  public String token;
  public String publishing;
  public String playing;
  public ZegoCanvas preview;
  public ZegoVideoConfig videoConfig;
  public boolean cameraEnabled = true;
  public boolean microphoneMuted;
  public boolean frontCamera = true;
  public boolean speaker;

  private ZegoExpressEngine(ZegoEngineProfile profile, IZegoEventHandler handler) {
    this.profile = profile;
    this.handler = handler;
  }

  public static ZegoExpressEngine createEngine(ZegoEngineProfile profile, IZegoEventHandler handler) {
    engine = new ZegoExpressEngine(profile, handler);
    return engine;
  }

  public static ZegoExpressEngine getEngine() { return engine; }

  public static void destroyEngine(IZegoDestroyCompletionCallback callback) {
    engine = null;
    if (callback != null) callback.onDestroyCompletion();
  }

  public void loginRoom(String roomID, ZegoUser user, ZegoRoomConfig config,
      IZegoRoomLoginCallback callback) {
    room = roomID;
    token = config.token;
    // Ignores the user and every config field but the token, and contacts no server, whereas the
    // SDK logs the user into the room on its servers.
    int error = token == null || token.isEmpty() ? TOKEN_MISSING : 0;
    main.post(() -> callback.onRoomLoginResult(error, new JSONObject()));
  }

  public void logoutRoom(String roomID) {
    if (roomID.equals(room)) room = null;
  }

  public void renewToken(String roomID, String token) {
    if (roomID.equals(room)) this.token = token;
  }

  public void setVideoConfig(ZegoVideoConfig config) { videoConfig = config; }

  public void startPreview(ZegoCanvas canvas) { preview = canvas; }

  public void startPublishingStream(String streamID) {
    publishing = streamID;
    main.post(() -> {
      handler.onPublisherStateUpdate(streamID, ZegoPublisherState.PUBLISHING, 0, new JSONObject());
      if (preview != null && cameraEnabled) handler.onPublisherCapturedVideoFirstFrame(ZegoPublishChannel.MAIN);
    });
  }

  public void startPlayingStream(String streamID) { startPlayingStream(streamID, null); }

  public void startPlayingStream(String streamID, ZegoCanvas canvas) {
    playing = streamID;
    main.post(() -> {
      handler.onPlayerStateUpdate(streamID, ZegoPlayerState.PLAYING, 0, new JSONObject());
      if (canvas != null) handler.onPlayerRenderVideoFirstFrame(streamID);
    });
  }

  public void stopPlayingStream(String streamID) {
    playing = null;
    main.post(() -> handler.onPlayerStateUpdate(streamID, ZegoPlayerState.NO_PLAY, 0, new JSONObject()));
  }

  public void setAudioRouteToSpeaker(boolean enable) {
    speaker = enable;
    main.post(() -> handler.onAudioRouteChange(enable ? ZegoAudioRoute.SPEAKER : ZegoAudioRoute.RECEIVER));
  }

  /**
   * Only records the flag in this stub, whereas the SDK also mutes the device's microphone.
   */
  public void muteMicrophone(boolean mute) { microphoneMuted = mute; }

  public void enableCamera(boolean enable) { cameraEnabled = enable; }

  public void useFrontCamera(boolean enable) { frontCamera = enable; }
}
