/* Stand-in for the Zego Express SDK (not served from a registry): only what ZegoCallMedia calls. */
package im.zego.zegoexpress.callback;

public interface IZegoDestroyCompletionCallback {
  void onDestroyCompletion();
}
