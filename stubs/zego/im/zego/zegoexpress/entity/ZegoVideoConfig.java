/* Stand-in for the Zego Express SDK (not served from a registry): only what ZegoCallMedia calls. */
package im.zego.zegoexpress.entity;

import im.zego.zegoexpress.constants.ZegoVideoConfigPreset;

public class ZegoVideoConfig {
  public final ZegoVideoConfigPreset preset;

  public ZegoVideoConfig(ZegoVideoConfigPreset preset) { this.preset = preset; }
}
