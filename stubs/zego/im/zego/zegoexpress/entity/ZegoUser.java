/* Stand-in for the Zego Express SDK (not served from a registry): only what ZegoCallMedia calls. */
package im.zego.zegoexpress.entity;

public class ZegoUser {
  public String userID;

  public ZegoUser(String userID) { this.userID = userID; }
}
