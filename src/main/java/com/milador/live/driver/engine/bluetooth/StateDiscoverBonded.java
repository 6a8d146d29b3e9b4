/*
 * Queries the injected adapter's bonded devices once and reports them between the paired-discovery
 * start and end callbacks. Whether any exist chooses the next state.
 */
package com.milador.live.driver.engine.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.milador.live.driver.di.DependencyInjector;
import com.milador.live.penaccess.client.BluetoothPairedDeviceList;
import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.client.ISettings;

import java.util.Set;
import java.util.Vector;

/**
 * Reports the bonded devices. With any, the server waits for the pen; with none, new devices are
 * looked for.
 */
public class StateDiscoverBonded extends StateBase {
	private ISettings _settings;

	public StateDiscoverBonded(ISettings aSettings) {
		_settings = aSettings;
	}

	@Override
	public void start(IStateMachine aMachine, IPenAccessListener aListener) {
		aListener.handleDiscoverPairedStarted();

		Set<BluetoothDevice> bonded = DependencyInjector.instance().getAdapter().getBondedDevices();
		// A null set counts as none, so the machine goes on to DiscoverDevices.
		boolean found = bonded != null && !bonded.isEmpty();
		if (found) {
			// The Vector is built from the set, in the set's iteration order.
			aListener.handlePairedDevices(new BluetoothPairedDeviceList(new Vector<BluetoothDevice>(bonded)));
		}
		// The end callback fires whether or not any device was found, carrying found.
		aListener.handleDiscoverPairedEnded(found);

		aMachine.moveToState(found ? IStateMachine.EState.Server : IStateMachine.EState.DiscoverDevices);
	}

	@Override
	public void stop() {
	}
}
