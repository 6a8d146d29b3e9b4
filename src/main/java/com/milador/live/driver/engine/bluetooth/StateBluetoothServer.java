/*
 * Runs the pen link as a Bluetooth server. start picks a protocol from the settings and wraps it
 * in a BluetoothServer that listens under that protocol's service UUID and name, then begins
 * accepting. The request methods forward to that protocol, and stop ends the protocol before
 * shutting down the server.
 */
package com.milador.live.driver.engine.bluetooth;

import com.milador.live.driver.engine.protocol.BluetoothServer;
import com.milador.live.driver.engine.protocol.IProtocol;
import com.milador.live.driver.engine.protocol.ape.ProtocolApe;
import com.milador.live.driver.engine.protocol.obex.ProtocolObex;
import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.client.ISettings;
import com.milador.live.penaccess.common.NotSupportedException;

import java.io.IOException;
import java.util.UUID;

public class StateBluetoothServer extends StateBase {
	private ISettings _settings;
	private BluetoothServer _server;
	private IProtocol _protocol;

	public StateBluetoothServer(ISettings aSettings) {
		super();
		this._settings = aSettings;
	}
	
	@Override
	public void start(IStateMachine aMachine, IPenAccessListener aListener) { 
		_server = null;
		// DP201 pens use OBEX, all others use APE
		if (_settings.enableDP201()) {
			// The same object is kept in _protocol, so the request methods reach the protocol that
			// the server feeds with client streams.
			_server = new BluetoothServer(aListener, _protocol = new ProtocolObex() ,UUID.fromString("10203040-5060-7080-90a1-b1c1d1d1e100"), "MILADOR OBEX");
		} else {
			_server = new BluetoothServer(aListener, _protocol = new ProtocolApe(_settings), UUID.fromString("27A385DF-EE3A-437B-8E3D-D5A9A64FC918"), "MILADOR APE");
		}
        _server.setContext(getContext());
        _server.connect();
	}

	@Override
	public void getSettings() throws IOException, NotSupportedException {
		// start must have run first, since until then _protocol is unset.
		_protocol.getSettings();
	}

	@Override
	public void getStatus() throws IOException, NotSupportedException {
		_protocol.getStatus();
	}

	@Override
	public void getInfo() throws IOException, NotSupportedException {
		_protocol.getInfo();
	}

	@Override
	public void sendCommand(int aCommandId) throws IOException,
			NotSupportedException {
		_protocol.sendCommand(aCommandId);
	}

	@Override
	public void stop() {
		// The protocol is stopped first, then the server, whose disconnect closes the streams and
		// the server socket and unregisters its Bluetooth receivers.
		_protocol.stop();
		_server.disconnect();
	}
}
