/*
 * Reads the next OBEX header and picks the state for its opcode. For unknown opcodes, the payload
 * is skipped and control returns to a new instance of this state.
 */
package com.milador.live.driver.engine.protocol.obex.sm;

import com.milador.live.driver.engine.protocol.obex.ObexHeader;

import java.io.IOException;

public class StateReadOpCode extends ObexStateBase {
  @Override
  public ObexStateBase run() throws IOException {
    final ObexHeader response = readHeader();
    ObexStateBase base = null;
    // A zero opcode, which readHeader gives length 0, counts as an error and ends the whole parse.
    if (response.getCommandId() == 0) {
      throw new IOException();
    }
    if (response.getCommandId() == CONNECT) {
      base = new StateConnect(response);
    } else if (response.getCommandId() == DISCONNECT) {
      base = new StateDisconnect(response);
    } else if (response.getCommandId() == PUT) {
      base = new StatePut(response);
    } else if (response.getCommandId() == PUT_FINAL) {
      base = new StatePutFinal(response);
    } else {
      final byte[] skip = new byte[response.getPayloadLen()];
      readForLength(skip);
      base = new StateReadOpCode();
    }
    return base;
  }
}
