/*
 * Reads the DISCONNECT packet's payload, answers success with a bare packet header, and returns no
 * next state.
 */
package com.milador.live.driver.engine.protocol.obex.sm;

import com.milador.live.driver.engine.protocol.DataBuffer;
import com.milador.live.driver.engine.protocol.obex.ObexHeader;

import java.io.IOException;

/**
 * Accepts the client's DISCONNECT, which ends the session.
 */
public class StateDisconnect extends ObexStateBase {
  private final ObexHeader _header;

  public StateDisconnect(final ObexHeader aHeader) {
    _header = aHeader;
  }

  @Override
  public ObexStateBase run() throws IOException {
    // Any headers in the payload are read only to be dropped.
    readForLength(new byte[_header.getPayloadLen()]);
    sendCommand(new DataBuffer().write(RESPONSE_SUCCESS).writeShort(PACKET_HEADER_LENGTH).toArray());
    return null;
  }
}
