/*
 * Adapts Android's BluetoothAdapter, BluetoothServerSocket and BluetoothSocket to the driver's
 * IBluetoothAdapter interfaces, each wrapper method passing its call straight through. One Adapter
 * is built for each ObjectCreatorImpl around the default adapter fetched when that object is
 * created, and getAdapter returns that same Adapter every time. A server socket from listen wraps
 * each accepted BluetoothSocket in a new Socket.
 */
package com.milador.live.driver.di.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.milador.live.driver.di.IBluetoothAdapter;
import com.milador.live.driver.di.IObjectCreator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Creates the driver's objects on top of android's Bluetooth stack. With no default adapter every
 * adapter call throws NullPointerException.
 */
public class ObjectCreatorImpl implements IObjectCreator {
	/**
	 * The default adapter is fetched once, here, when this creator is built.
	 */
	private final IBluetoothAdapter _adapter = new Adapter(BluetoothAdapter.getDefaultAdapter());

	@Override
	public IBluetoothAdapter getAdapter() {
		return _adapter;
	}

	private static class Adapter implements IBluetoothAdapter {
		private final BluetoothAdapter _adapter;

		Adapter(BluetoothAdapter aAdapter) {
			_adapter = aAdapter;
		}

		@Override
		public IBluetoothServerSocket listen(UUID aUUID, String aName) throws IOException {
			// Android's method takes the name before the UUID, the reverse of listen's parameters.
			final BluetoothServerSocket server = _adapter.listenUsingRfcommWithServiceRecord(aName, aUUID);
			return new IBluetoothServerSocket() {
				@Override
				public IBluetoothSocket accept() throws IOException {
					// Blocks as server.accept does, and each accepted connection gets its own
					// wrapper.
					return new Socket(server.accept());
				}

				@Override
				public void close() throws IOException {
					server.close();
				}
			};
		}

		@Override
		public boolean isEnabled() {
			return _adapter.isEnabled();
		}

		@Override
		public boolean enable() {
			return _adapter.enable();
		}

		@Override
		public Set<BluetoothDevice> getBondedDevices() {
			return _adapter.getBondedDevices();
		}

		@Override
		public boolean startDiscovery() {
			return _adapter.startDiscovery();
		}

		@Override
		public boolean cancelDiscovery() {
			return _adapter.cancelDiscovery();
		}
	}

	/**
	 * Wraps one connected socket, passing each call to it unchanged.
	 */
	private static class Socket implements IBluetoothAdapter.IBluetoothSocket {
		private final BluetoothSocket _socket;

		Socket(BluetoothSocket aSocket) {
			_socket = aSocket;
		}

		@Override
		public BluetoothDevice getRemoteDevice() {
			return _socket.getRemoteDevice();
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return _socket.getInputStream();
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return _socket.getOutputStream();
		}

		@Override
		public void close() throws IOException {
			_socket.close();
		}
	}
}
