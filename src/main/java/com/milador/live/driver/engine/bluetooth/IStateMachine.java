package com.milador.live.driver.engine.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * The Bluetooth state machine the states drive: each state moves it on to the next.
 */
public interface IStateMachine {
	public enum EState {
		EnableBluetooth,
		CheckForBonded,
		DiscoverBonded,
		DiscoverDevices,
		Unbond,
		Bond,
		Server
	}

	void moveToState(EState aState);

	/**
	 * The pen device, once one is chosen.
	 */
	void setDevice(BluetoothDevice aDevice);

	BluetoothDevice getDevice();
}
