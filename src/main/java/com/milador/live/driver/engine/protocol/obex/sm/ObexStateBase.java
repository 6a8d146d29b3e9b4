/*
 * Base class for the OBEX parser states. It gives each state the shared machine and streams, plus
 * helpers to read a header, fill a buffer exactly and write a command. init stores this context
 * and then calls run. The state that run returns is the next one to execute, and null stops the
 * chain.
 */
package com.milador.live.driver.engine.protocol.obex.sm;

import com.milador.live.driver.engine.protocol.obex.Commands;
import com.milador.live.driver.engine.protocol.obex.IObexStateMachine;
import com.milador.live.driver.engine.protocol.obex.ObexHeader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public abstract class ObexStateBase extends Commands {
  private IObexStateMachine _machine;
  private InputStream _istream;
  private OutputStream _ostream;

  public ObexStateBase init(final IObexStateMachine aMachine, final InputStream aIStream, final OutputStream aOStream) throws IOException {
    _machine = aMachine;
    _istream = aIStream;
    _ostream = aOStream;
    return run();
  }


  public abstract ObexStateBase run() throws IOException;

  protected InputStream getIStream() {
    return _istream;
  }

  protected OutputStream getOStream() {
    return _ostream;
  }

  protected IObexStateMachine getStateMachine() {
    return _machine;
  }

  /**
   * A header is a one-byte opcode followed by a two-byte big-endian length, unless the opcode is
   * zero. A zero opcode reads only its one byte and gets length 0. For example, bytes 0x80 0x00
   * 0x07 give opcode byte 0x80 and length 7.
   */
  protected ObexHeader readHeader() throws IOException {
    final byte[] opCode = new byte[1];
    readForLength(opCode);
    final byte[] length = new byte[2];
    if (opCode[0] != 0) {
      readForLength(length);
    } else {
      length[0] = 0;
      length[1] = 0;
    }
    final byte[] header = new byte[3];
    header[0] = opCode[0];
    header[1] = length[0];
    header[2] = length[1];
    final ByteBuffer headerBuffer = ByteBuffer.wrap(header);
    // The mask turns the signed short into an unsigned length, so 0xFF 0xFF gives 65535 instead of
    // -1.
    return new ObexHeader(headerBuffer.get(), headerBuffer.getShort() & 0xffff);
  }

  /**
   * This loops because read may return fewer bytes than asked for. A negative read before the
   * buffer is full throws EOFException, and an empty buffer reads nothing.
   */
  protected void readForLength(final byte[] aBuffer) throws IOException {
    int curLen = 0;
    while (curLen < aBuffer.length) {
      final int read = _istream.read(aBuffer, curLen, aBuffer.length - curLen);
      if (read < 0) {
        throw new EOFException();
      }
      curLen += read;
    }
  }

  protected void sendCommand(final byte[] aBuffer) throws IOException {
    _ostream.write(aBuffer);
    _ostream.flush();
  }
}
