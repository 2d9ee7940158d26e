/* Stand-in for the Zego Express SDK (not served from a registry): only what ZegoCallMedia calls. */
package im.zego.zegoexpress.callback;

import im.zego.zegoexpress.constants.ZegoAudioRoute;
import im.zego.zegoexpress.constants.ZegoPlayerState;
import im.zego.zegoexpress.constants.ZegoPublishChannel;
import im.zego.zegoexpress.constants.ZegoPublisherState;
import im.zego.zegoexpress.constants.ZegoRoomStateChangedReason;
import im.zego.zegoexpress.constants.ZegoUpdateType;
import im.zego.zegoexpress.entity.ZegoStream;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class IZegoEventHandler {
  public void onRoomStreamUpdate(String roomID, ZegoUpdateType updateType, ArrayList<ZegoStream> streamList, JSONObject extendedData) {}
  public void onPlayerStateUpdate(String streamID, ZegoPlayerState state, int errorCode, JSONObject extendedData) {}
  public void onPublisherStateUpdate(String streamID, ZegoPublisherState state, int errorCode, JSONObject extendedData) {}
  public void onRoomStateChanged(String roomID, ZegoRoomStateChangedReason reason, int errorCode, JSONObject extendedData) {}
  public void onPublisherCapturedVideoFirstFrame(ZegoPublishChannel channel) {}
  public void onPlayerRenderVideoFirstFrame(String streamID) {}
  public void onAudioRouteChange(ZegoAudioRoute audioRoute) {}
  public void onFatalError(int errorCode) {}
}
