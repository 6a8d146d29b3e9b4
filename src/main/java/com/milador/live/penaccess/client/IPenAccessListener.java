/*
 * Declares one callback for each driver event: enabling Bluetooth, discovery of new and paired
 * devices, choosing a device, waiting for a connection, connecting and disconnecting, the data and
 * query replies a pen sends, and a bonding failure with its message. The log method carries free
 * text.
 */
package com.milador.live.penaccess.client;

import android.bluetooth.BluetoothDevice;

import com.milador.live.penaccess.responseobjects.Info;
import com.milador.live.penaccess.responseobjects.Notification;
import com.milador.live.penaccess.responseobjects.Settings;
import com.milador.live.penaccess.responseobjects.Status;

/**
 * Receives the events of the Bluetooth state machine, the listening server and the pen protocols.
 */
public interface IPenAccessListener {
  public void handleEnablingBluetooth();
  public void handleBluetoothEnabled(boolean aEnabled);
  public void handleDiscoveryStarted();
  public void handleDiscoveryEnded(boolean aHasDevices);
  /**
   * The list passed in bonds whichever device is chosen through its chooseDevice.
   */
  public void handleChooseDevice(BluetoothDeviceList aList);
  public void handleDiscoverPairedStarted();
  public void handleDiscoverPairedEnded(boolean aHasDevices);
  public void handlePairedDevices(BluetoothPairedDeviceList aList);
  public void handleWaitingForConnect();
  public void handleConnected(BluetoothDevice aDevice);
  public void handleDisconnected(BluetoothDevice aDevice);
  public void handleData(IPenData aPenData);
  public void handleNotification(Notification aNotification);
  public void handleSettings(Settings aSettings);
  public void handleStatus(Status aStatus);
  public void handleInfo(Info aInfo);
  public void handleUnableToBond(String aErrorMessage);
  public void log(String aText);
}
