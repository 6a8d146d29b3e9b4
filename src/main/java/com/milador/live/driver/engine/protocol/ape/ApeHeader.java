package com.milador.live.driver.engine.protocol.ape;

/**
 * One frame read from the pen: command id, payload length and, once read, the payload.
 */
public class ApeHeader {
	private int _commandId;
	private int _payloadLen;
	private byte[] _payload = new byte[0];

	public ApeHeader(int aCommandId, int aPayloadLen) {
		_commandId = aCommandId;
		_payloadLen = aPayloadLen;
	}

	public int getCommandId() {
		return _commandId;
	}

	public int getPayloadLen() {
		return _payloadLen;
	}

	public void setPayload(byte[] aPayload) {
		_payload = aPayload;
	}

	public byte[] getPayload() {
		return _payload;
	}

	/**
	 * The status carried by an END frame: null when the payload is empty or starts with
	 * STATUS_OK, else an ApeException naming the status.
	 */
	public Exception isError() {
		if (_payload == null || _payload.length == 0 || _payload[0] == Commands.STATUS_OK) {
			return null;
		}
		return new ApeException("Pen status " + (_payload[0] & 0xFF));
	}
}
