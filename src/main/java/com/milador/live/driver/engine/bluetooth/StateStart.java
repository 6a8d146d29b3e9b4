package com.milador.live.driver.engine.bluetooth;

import com.milador.live.penaccess.client.IPenAccessListener;

/**
 * The state a driver starts from: it goes on to enable Bluetooth.
 */
public class StateStart extends StateBase {
	@Override
	public void start(IStateMachine aMachine, IPenAccessListener aListener) {
		aMachine.moveToState(IStateMachine.EState.EnableBluetooth);
	}

	@Override
	public void stop() {
	}
}
