/*
 * Holds the bonded devices as a Vector handed in by the caller; getDevices returns that same
 * Vector, so a change made through either reference shows through the other.
 */
package com.milador.live.penaccess.client;

import android.bluetooth.BluetoothDevice;

import java.util.Vector;

/**
 * The devices already bonded with the phone.
 */
public class BluetoothPairedDeviceList {
  private final Vector<BluetoothDevice> _devices;

  public BluetoothPairedDeviceList(final Vector<BluetoothDevice> aDevices) {
    _devices = aDevices;
  }

  public Vector<BluetoothDevice> getDevices() {
    return _devices;
  }
}
