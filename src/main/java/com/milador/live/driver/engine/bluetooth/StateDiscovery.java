/*
 * Collects devices from ACTION_FOUND broadcasts while the adapter discovers. On
 * ACTION_DISCOVERY_FINISHED it stops listening and reports whether any were found. If some were,
 * it hands them to the listener as a BluetoothDeviceList tied to the machine. This state never
 * moves the machine itself.
 */
package com.milador.live.driver.engine.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milador.live.driver.di.DependencyInjector;
import com.milador.live.penaccess.client.BluetoothDeviceList;
import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.client.ISettings;

import java.util.Vector;

/**
 * Discovers the devices in range and, once discovery finishes, offers them to the listener to
 * choose from.
 */
public class StateDiscovery extends StateBase {
	private ISettings _settings;
	private BroadcastReceiver _receiver;
	private final Vector<BluetoothDevice> _devices = new Vector<BluetoothDevice>();

	public StateDiscovery(ISettings aSettings) {
		_settings = aSettings;
	}

	@Override
	public void start(final IStateMachine aMachine, final IPenAccessListener aListener) {
		aListener.handleDiscoveryStarted();
		_receiver = new BroadcastReceiver() {
			public void onReceive(Context aContext, Intent aIntent) {
				if (BluetoothDevice.ACTION_FOUND.equals(aIntent.getAction())) {
					BluetoothDevice device = aIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Devices equal to one already held are dropped, so a device found twice is
					// listed once.
					if (device != null && !_devices.contains(device)) {
						_devices.add(device);
					}
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(aIntent.getAction())) {
					// Unregistering first means broadcasts arriving after the finish are not
					// collected.
					unregister(_receiver);
					aListener.handleDiscoveryEnded(!_devices.isEmpty());
					if (!_devices.isEmpty()) {
						aListener.handleChooseDevice(new BluetoothDeviceList(aMachine, _devices));
					}
				}
			}
		};
		// One receiver handles both actions, so the filter lists both; it is registered before
		// startDiscovery so early broadcasts reach it.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		getContext().registerReceiver(_receiver, filter);

		DependencyInjector.instance().getAdapter().startDiscovery();
	}

	@Override
	public void stop() {
		unregister(_receiver);
		DependencyInjector.instance().getAdapter().cancelDiscovery();
	}
}
