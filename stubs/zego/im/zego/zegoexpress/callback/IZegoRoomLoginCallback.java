/* Stand-in for the Zego Express SDK (not served from a registry): only what ZegoCallMedia calls. */
package im.zego.zegoexpress.callback;

import org.json.JSONObject;

public interface IZegoRoomLoginCallback {
  void onRoomLoginResult(int errorCode, JSONObject extendedData);
}
