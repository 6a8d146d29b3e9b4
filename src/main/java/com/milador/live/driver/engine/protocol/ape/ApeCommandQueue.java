/*
 * Writes queued commands in order on a thread that the constructor starts. Each write waits for
 * setReady, and the flag is cleared on every send, so one setReady releases one command.
 */
package com.milador.live.driver.engine.protocol.ape;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class ApeCommandQueue implements Runnable {
	private Vector<byte[]> _commands;
	private OutputStream _ostream;
	private byte[] _curCmd;
	private boolean _ready;
	private boolean _stopped;

	ApeCommandQueue(OutputStream aStream) {
		_commands = new Vector<byte[]>();
		_ostream = aStream;
		new Thread(this).start();
	}

	public synchronized void addCommand(byte[] aBytes) {
			_commands.add(aBytes);
			this.notify();
	}

	public synchronized void stop() {
		_stopped = true;
		this.notify();
	}

	public synchronized void setReady() {
		_ready = true;
		this.notify();
	}

	public byte[] getCurrentCmd() {
		return _curCmd;
	}

	public synchronized void run() {
		while (true) {
			// stop wakes the thread and ends it, leaving any queued commands unsent.
			while ((_commands.isEmpty() || !_ready) && !_stopped) {
				try {
					this.wait();
				} catch (Exception e) { }
			}

			if (_stopped)
				break;

			_ready = false;

			try {
				// A failed write still drops the command.
				_ostream.write(_curCmd = _commands.remove(0));
				_ostream.flush();
			} catch (IOException e) { }
		}
	}
}
