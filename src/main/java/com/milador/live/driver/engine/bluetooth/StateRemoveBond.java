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
		try {
			return (Boolean) aDevice.getClass().getMethod("removeBond").invoke(aDevice);
		} catch (ReflectiveOperationException e) {
			return false;
		}
	}

	@Override
	protected void handleBondState(int aState) {
		if (aState == BluetoothDevice.BOND_NONE) {
			stop();
			getMachine().moveToState(IStateMachine.EState.Bond);
		}
	}
}
