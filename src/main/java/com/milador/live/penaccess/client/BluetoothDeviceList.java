package com.milador.live.penaccess.client;

import android.bluetooth.BluetoothDevice;

import com.milador.live.driver.engine.bluetooth.IStateMachine;

import java.util.Vector;

/**
 * The devices found by discovery. Choosing one bonds it, after removing an earlier bond, and the
 * state machine then waits for the pen as a server.
 */
public class BluetoothDeviceList {
  private final IStateMachine _machine;
  private final Vector<BluetoothDevice> _devices;

  public BluetoothDeviceList(final IStateMachine aMachine, final Vector<BluetoothDevice> aDevices) {
    _machine = aMachine;
    _devices = aDevices;
  }

  public Vector<BluetoothDevice> getDevices() {
    return _devices;
  }

  public void chooseDevice(final BluetoothDevice aDevice) {
    _machine.setDevice(aDevice);
    _machine.moveToState(aDevice.getBondState() == BluetoothDevice.BOND_BONDED ? IStateMachine.EState.Unbond : IStateMachine.EState.Bond);
  }
}
