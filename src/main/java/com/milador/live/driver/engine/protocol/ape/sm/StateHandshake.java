package com.milador.live.driver.engine.protocol.ape.sm;

import com.milador.live.driver.engine.protocol.ape.ApeException;
import com.milador.live.driver.engine.protocol.ape.ApeHeader;

import java.io.IOException;

/**
 * Opens the session: the pen must answer the handshake with HANDSHAKE_END, or the session ends.
 */
public class StateHandshake extends ApeStateBase {

	public ApeStateBase run() throws IOException {
		sendCommand(CMD_HANDSHAKE_START);
		ApeHeader resp = readHeader();
		if (resp.getCommandId() != HANDSHAKE_END) {
			throw new ApeException("Handshake failed: " + toHex(resp.getPayload()));
		}
		return new StateCommand();
	}
}
