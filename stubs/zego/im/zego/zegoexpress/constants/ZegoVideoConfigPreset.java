/* Stand-in for the Zego Express SDK (not served from a registry): only what ZegoCallMedia calls. */
package im.zego.zegoexpress.constants;

public enum ZegoVideoConfigPreset { PRESET_720P }
