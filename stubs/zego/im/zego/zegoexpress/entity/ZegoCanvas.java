/* Stand-in for the Zego Express SDK (not served from a registry): only what ZegoCallMedia calls. */
package im.zego.zegoexpress.entity;

import im.zego.zegoexpress.constants.ZegoViewMode;

public class ZegoCanvas {
  public Object view;
  public ZegoViewMode viewMode;

  public ZegoCanvas(Object view) { this.view = view; }
}
