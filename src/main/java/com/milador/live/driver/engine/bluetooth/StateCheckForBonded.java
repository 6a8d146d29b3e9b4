package com.milador.live.driver.engine.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.client.ISettings;

/**
 * Goes straight to the server when the chosen pen is still bonded, else looks for bonded pens.
 */
public class StateCheckForBonded extends StateBase {
	private ISettings _settings;

	public StateCheckForBonded(ISettings aSettings) {
		_settings = aSettings;
	}

	@Override
	public void start(IStateMachine aMachine, IPenAccessListener aListener) {
		BluetoothDevice device = aMachine.getDevice();
		if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
			aMachine.moveToState(IStateMachine.EState.Server);
		} else {
			aMachine.moveToState(IStateMachine.EState.DiscoverBonded);
		}
	}

	@Override
	public void stop() {
	}
}
