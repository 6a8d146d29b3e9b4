package com.milador.live.driver.di;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * The Bluetooth adapter as the driver uses it, so that it can be handed in by DependencyInjector.
 */
public interface IBluetoothAdapter {
	public interface IBluetoothServerSocket {
		/** Blocks until a client connects, or throws once the socket is closed. */
		IBluetoothSocket accept() throws IOException;
		void close() throws IOException;
	}

	public interface IBluetoothSocket {
		BluetoothDevice getRemoteDevice();
		InputStream getInputStream() throws IOException;
		OutputStream getOutputStream() throws IOException;
		void close() throws IOException;
	}

	IBluetoothServerSocket listen(UUID aUUID, String aName) throws IOException;
	boolean isEnabled();
	boolean enable();
	Set<BluetoothDevice> getBondedDevices();
	boolean startDiscovery();
	boolean cancelDiscovery();
}
