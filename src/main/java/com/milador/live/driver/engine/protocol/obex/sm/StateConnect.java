package com.milador.live.driver.engine.protocol.obex.sm;

import com.milador.live.driver.engine.protocol.DataBuffer;
import com.milador.live.driver.engine.protocol.obex.ObexHeader;

import java.io.IOException;

/**
 * Accepts the client's CONNECT, whatever its version, flags and packet size.
 */
public class StateConnect extends ObexStateBase {
  private final ObexHeader _header;

  public StateConnect(final ObexHeader aHeader) {
    _header = aHeader;
  }

  @Override
  public ObexStateBase run() throws IOException {
    readForLength(new byte[_header.getPayloadLen()]);
    // Success: packet length 7, version, flags and the largest packet this side accepts.
    sendCommand(new DataBuffer()
        .write(RESPONSE_SUCCESS)
        .writeShort(PACKET_HEADER_LENGTH + 4)
        .write(OBEX_VERSION)
        .write((byte)0)
        .writeShort(MAX_PACKET_LENGTH)
        .toArray());
    return new StateReadOpCode();
  }
}
