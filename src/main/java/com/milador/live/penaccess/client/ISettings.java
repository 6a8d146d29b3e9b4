package com.milador.live.penaccess.client;

/**
 * Settings read by the Bluetooth state machine when the driver starts.
 */
public interface ISettings {
  /** DP201 pens use the OBEX protocol, all others APE. */
  public boolean enableDP201();
  /** Discover new devices when no bonded pen was found. */
  public boolean autoDiscover();
  /** Skip the bonded pens and discover a new one. */
  public boolean scanForNewPen();
}
