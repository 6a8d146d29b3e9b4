package com.milador.live.driver.engine.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.client.ISettings;

/**
 * Bonds the chosen device, then the server waits for the pen. The bond state arrives by broadcast,
 * so the next state starts on the main thread.
 */
public class StateBond extends StateBase {
	private ISettings _settings;
	private IStateMachine _machine;
	private IPenAccessListener _listener;
	private BroadcastReceiver _receiver;

	public StateBond(ISettings aSettings) {
		_settings = aSettings;
	}

	@Override
	public void start(IStateMachine aMachine, IPenAccessListener aListener) {
		_machine = aMachine;
		_listener = aListener;
		final BluetoothDevice device = aMachine.getDevice();
		_receiver = new BroadcastReceiver() {
			public void onReceive(Context aContext, Intent aIntent) {
				if (device.equals(aIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
					handleBondState(aIntent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR));
				}
			}
		};
		getContext().registerReceiver(_receiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

		if (!request(device)) {
			fail();
		}
	}

	/**
	 * Asks the stack for the bond change; false when it refuses at once.
	 */
	protected boolean request(BluetoothDevice aDevice) {
		return aDevice.createBond();
	}

	protected void handleBondState(int aState) {
		if (aState == BluetoothDevice.BOND_BONDED) {
			stop();
			_machine.moveToState(IStateMachine.EState.Server);
		} else if (aState == BluetoothDevice.BOND_NONE) {
			fail();
		}
	}

	protected void fail() {
		stop();
		_listener.handleUnableToBond("Unable to bond with " + _machine.getDevice().getName());
	}

	protected IStateMachine getMachine() {
		return _machine;
	}

	@Override
	public void stop() {
		unregister(_receiver);
	}
}
