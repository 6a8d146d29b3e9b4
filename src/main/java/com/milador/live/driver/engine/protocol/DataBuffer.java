/*
 * Builds byte messages through chained writes into an in-memory stream. Each call returns the same
 * buffer, and the chain ends with toArray; write failures are ignored.
 */
package com.milador.live.driver.engine.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class DataBuffer {
	private DataOutputStream _stream;
	private ByteArrayOutputStream _bstream;

	public DataBuffer() {
		_bstream = new ByteArrayOutputStream();
		_stream = new DataOutputStream(_bstream);
	}

	public DataBuffer write(byte aByte) {
		try {
			_stream.writeByte(aByte);
		} catch (Exception e) { }

		return this;
	}

	public DataBuffer writeShort(int aShort) {
		try {
			// DataOutputStream writes the low 16 bits high byte first, so 13 becomes 0x00 0x0D.
			_stream.writeShort(aShort);	
		} catch (Exception e) { }

		return this;
	}

	public DataBuffer write(byte[] aBytes) {
		try {
			_stream.write(aBytes);	
		} catch (Exception e) { }

		return this;
	}

	public byte[] toArray() {
		byte[] data = null;

		try {
			_stream.flush();
			_bstream.flush();

			data = _bstream.toByteArray();		
		} catch (Exception e) { }
		
		return data;
	}
}
