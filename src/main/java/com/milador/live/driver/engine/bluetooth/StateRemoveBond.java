package com.milador.live.driver.engine.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Removes the bond of a chosen device that is already bonded, then bonds it again.
 */
public class StateRemoveBond extends StateBond {
	public StateRemoveBond() {
		super(null);
	}

	@Override
	protected boolean request(BluetoothDevice aDevice) {
		return aDevice.removeBond();
	}

	@Override
	protected void handleBondState(int aState) {
		if (aState == BluetoothDevice.BOND_NONE) {
			stop();
			getMachine().moveToState(IStateMachine.EState.Bond);
		}
	}
}
