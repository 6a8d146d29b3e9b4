/*
 * Base for the protocol states. init stores the state machine and the streams, then runs the
 * state, which returns the next state to run or null to stop. States get blocking helpers to read
 * a whole header with its payload, to write and flush commands, and to format bytes as hex.
 * Notifications met while reading are handed to the machine and skipped.
 */
package com.milador.live.driver.engine.protocol.ape.sm;

import com.milador.live.driver.engine.protocol.ape.ApeHeader;
import com.milador.live.driver.engine.protocol.ape.Commands;
import com.milador.live.driver.engine.protocol.ape.IApeStateMachine;
import com.milador.live.penaccess.client.PenInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public abstract class ApeStateBase extends Commands {
	private IApeStateMachine _machine;
	private InputStream _istream;
	private OutputStream _ostream;
	
	abstract public ApeStateBase run() throws IOException;
	
	public ApeStateBase init(IApeStateMachine aMachine, InputStream aIStream, OutputStream aOStream) throws IOException {
		_machine = aMachine;
		_istream = aIStream;
		_ostream = aOStream;
		
		return run();
	}
	
	protected InputStream getIStream() {
		return _istream;
	}
	
	protected OutputStream getOStream() {
		return _ostream;
	}
	
	protected IApeStateMachine getStateMachine()
	{
		return _machine;
	}
	
	protected ApeHeader readHeader() throws IOException
	{
		byte[] buffer = new byte[3];
		readForLength(buffer);
	
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		// One id byte is followed by a big-endian 16-bit field, and both are masked to unsigned
		// values, so bytes 05 01 00 give 5 and 256.
		ApeHeader resp = new ApeHeader(bb.get() & 0xFF, bb.getShort() & 0xFFFF);
		
		// Notifications are passed to the state machine and the next header is read instead.
		{
			// The payload is read before the id is checked, which keeps the stream lined up on the
			// next header. Each notification in a row adds one level of recursion.
			byte[] pl = readDataPackage(resp);
			resp.setPayload(pl);
			if (resp.getCommandId() == NOTIFICATION)
			{
				PenInputStream strm = new PenInputStream();
				strm.addPackage(resp.getPayload());
				_machine.handleNotification(strm);
				resp = readHeader();
			}
		}
		
		return resp;
	}
	
	
	protected void readForLength(byte[] aBuffer) throws IOException
	{
		int curLen = 0;
		while (curLen < aBuffer.length)
		{
			int read = this._istream.read(aBuffer, curLen, aBuffer.length - curLen);
			// A read of zero bytes just loops; only end of stream fails.
			if (read < 0)
			{
				throw new EOFException();
			}
			curLen += read;
		}
	}
	
	protected void sendCommand(byte[] aBuffer) throws IOException
	{
		this._ostream.write(aBuffer);
		this._ostream.flush();
	}
	
	protected String toHex(byte[] aArray)
	{
		StringBuilder res = new StringBuilder();
		res.append("0x");
		for (byte i : aArray)
		{
			// Each byte becomes two lowercase hex digits, so {0x0A, 0xFF} gives 0x0aff, and an
			// empty array gives just 0x.
			String temp = Integer.toHexString(0xFF & i);
			if (temp.length() < 2)
			{
				res.append("0");
			}
			res.append(temp);
		}
		return res.toString();
	}
	
	private byte[] readDataPackage(ApeHeader aHeader) throws IOException {
		byte[] res = new byte[aHeader.getPayloadLen()];
		readForLength(res);
		return res;
	}
}
