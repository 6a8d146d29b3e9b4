package com.milador.live.penaccess.client;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.milador.live.driver.di.DependencyInjector;
import com.milador.live.driver.di.impl.ObjectCreatorImpl;
import com.milador.live.driver.engine.DefaultSettings;
import com.milador.live.driver.engine.bluetooth.IStateMachine;
import com.milador.live.driver.engine.bluetooth.StateBase;
import com.milador.live.driver.engine.bluetooth.StateBluetoothServer;
import com.milador.live.driver.engine.bluetooth.StateBond;
import com.milador.live.driver.engine.bluetooth.StateCheckForBonded;
import com.milador.live.driver.engine.bluetooth.StateDiscoverBonded;
import com.milador.live.driver.engine.bluetooth.StateDiscovery;
import com.milador.live.driver.engine.bluetooth.StateEnableBluetooth;
import com.milador.live.driver.engine.bluetooth.StateRemoveBond;
import com.milador.live.driver.engine.bluetooth.StateStart;
import com.milador.live.penaccess.common.NotSupportedException;

import java.io.IOException;

/**
 * This is the class which handles a live Pen. It drives the Bluetooth state machine (enabling, bonding, discovery,
 * server) and forwards the resulting events to an IPenAccessListener.
 */
public class PenManager implements IStateMachine {
  private Context _context;
  private IPenAccessListener _listener;
  private BluetoothDevice _device;
  private boolean _stopped;
  private boolean _autoDiscover;
  private boolean _scanForNewPen;
  
  private ISettings _settings;

  /**
   * Starting state. stop replaces it with a fresh StateStart, so a later start begins from the
   * same point.
   */
  private StateBase _curState = new StateStart();  
  
  @Override
  public synchronized void moveToState(final EState aState) {
    if (!_stopped) {
      switch (aState) {
      case EnableBluetooth:
        _curState = new StateEnableBluetooth();
        break;
      case CheckForBonded:
        // When scanning for a new pen, the bonded check is skipped and discovery starts directly.
        if (!_scanForNewPen) {
          _curState = new StateCheckForBonded(_settings);
        } else {
          _curState = new StateDiscovery(_settings);
        }
        break;
      case DiscoverBonded:
        _curState = new StateDiscoverBonded(_settings);
        break;
      case DiscoverDevices:
        // Discovery runs only when scanning for a new pen or auto-discovering. Otherwise the
        // manager waits for the pen as a server.
        if (_scanForNewPen || _autoDiscover) {
          _curState = new StateDiscovery(_settings);
        } else {
          _curState = new StateBluetoothServer(_settings);
        }
        break;  
      case Unbond:
        _curState = new StateRemoveBond();
        break;  
      case Bond:
        _curState = new StateBond(_settings);
        break;
      case Server:
        _curState = new StateBluetoothServer(_settings);
        break;
      }
      // A value with no case keeps the current state and calls init on it again.
      _curState.init(_context, this, _listener);
    }
  }

  public PenManager() {
    // The injector is set up here, before start initialises any state.
    DependencyInjector.instance().initialise(new ObjectCreatorImpl());
  }
  
  /**
   * This method initiates a driver using the default settings.
   * 
   * @param aContext The context.
   * @param aDriverListener The listener implementation which will handle resulting events.
   */
  public void start(final Context aContext, final IPenAccessListener aDriverListener) {
    start(aContext, aDriverListener, new DefaultSettings());
  }

  /**
   * This method initiates a driver
   * 
   * @param aContext The context.
   * @param aDriverListener The listener implementation which will handle resulting events.
   * @param aSettings The settings to use.
   */
  public void start(final Context aContext, final IPenAccessListener aDriverListener, final ISettings aSettings) {
    // _stopped is cleared first so transitions requested by the starting state are accepted.
    _stopped = false;
    _context = aContext;
    _listener = aDriverListener;
    _settings = aSettings;
    // Both flags are copied once per start, so later changes to the settings do not affect how
    // moveToState picks the next state.
    _autoDiscover = aSettings.autoDiscover();
    _scanForNewPen = aSettings.scanForNewPen();

    // This initialises whatever state is current. That is StateStart on the first start and after
    // stop.
    _curState.init(_context, this, _listener);
  }

  /**
   * Stops the engine - to proceed, initiate the driver again.
   */
  public synchronized void stop() {
    // _stopped is set before the state is stopped, so transitions the old state requests while
    // stopping are ignored.
    _stopped = true;
    _curState.stop();
    _curState = new StateStart();
  } 
  
  /**
   * Requests the settings from the pen.
   * 
   * @throws IOException If an I/O error occurs while sending command.
   * @throws NotSupportedException If the operation is not supported by the current state.
   */
  public void getSettings() throws IOException, NotSupportedException {
    _curState.getSettings();
  }
  
  /**
   * Requests the status from the pen.
   * 
   * @throws IOException If an I/O error occurs while sending command.
   * @throws NotSupportedException If the operation is not supported by the current state.
   */
  public void getStatus() throws IOException, NotSupportedException {
    _curState.getStatus();
  }
  
  /**
   * Requests the info from the pen.
   * 
   * @throws IOException If an I/O error occurs while sending command.
   * @throws NotSupportedException If the operation is not supported by the current state.
   */
  public void getInfo() throws IOException, NotSupportedException {
    _curState.getInfo();
  }

  /**
   * Sends a standard command to the pen.
   * 
   * @param aCommandId A command id to be send.
   * @throws IOException If an I/O error occurs while sending command.
   * @throws NotSupportedException If the sendCommand operation is not supported by the current state.
   */
  public void sendCommand(final int aCommandId) throws IOException, NotSupportedException {
    _curState.sendCommand(aCommandId);
  }

  /* (non-Javadoc)
   * @see com.milador.live.driver.engine.bluetooth.IStateMachine#setDevice(android.bluetooth.BluetoothDevice)
   */
  @Override
  public void setDevice(final BluetoothDevice aDevice) {
    _device = aDevice;
  }
  
  /* (non-Javadoc)
   * @see com.milador.live.driver.engine.bluetooth.IStateMachine#getDevice()
   */
  @Override
  public BluetoothDevice getDevice() {
    return _device;
  }
}
