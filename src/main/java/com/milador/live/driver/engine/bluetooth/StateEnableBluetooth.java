/*
 * Moves the machine to CheckForBonded. It does so at once if the injected adapter is already on;
 * otherwise it asks the adapter to switch on and waits for a broadcast reporting STATE_ON.
 */
package com.milador.live.driver.engine.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milador.live.driver.di.DependencyInjector;
import com.milador.live.driver.di.IBluetoothAdapter;
import com.milador.live.penaccess.client.IPenAccessListener;

/**
 * Switches Bluetooth on if it is off, then goes on to look for a bonded pen.
 */
public class StateEnableBluetooth extends StateBase {
	private BroadcastReceiver _receiver;

	@Override
	public void start(final IStateMachine aMachine, final IPenAccessListener aListener) {
		IBluetoothAdapter adapter = DependencyInjector.instance().getAdapter();
		// An adapter already on skips the enabling callbacks entirely.
		if (adapter.isEnabled()) {
			aMachine.moveToState(IStateMachine.EState.CheckForBonded);
			return;
		}

		aListener.handleEnablingBluetooth();
		_receiver = new BroadcastReceiver() {
			public void onReceive(Context aContext, Intent aIntent) {
				// Only STATE_ON acts, so intermediate states are ignored; a missing extra reads as
				// STATE_OFF.
				if (aIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_ON) {
					stop();
					aListener.handleBluetoothEnabled(true);
					aMachine.moveToState(IStateMachine.EState.CheckForBonded);
				}
			}
		};
		// Registered before enable is called, so the ON broadcast cannot arrive unheard.
		getContext().registerReceiver(_receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		// When enable refuses, the receiver is dropped and the listener told false, and the
		// machine is not moved.
		if (!adapter.enable()) {
			stop();
			aListener.handleBluetoothEnabled(false);
		}
	}

	@Override
	public void stop() {
		unregister(_receiver);
	}
}
