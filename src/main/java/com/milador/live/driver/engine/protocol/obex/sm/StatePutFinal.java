package com.milador.live.driver.engine.protocol.obex.sm;

import com.milador.live.driver.engine.protocol.DataBuffer;
import com.milador.live.driver.engine.protocol.obex.ObexHeader;

import java.io.IOException;

/**
 * The last PUT packet of an object: the object is complete once its headers are handled.
 */
public class StatePutFinal extends StatePut {
  public StatePutFinal(final ObexHeader aHeader) {
    super(aHeader);
  }

  @Override
  protected ObexStateBase answer() throws IOException {
    getStateMachine().handleMessageEnd();
    sendCommand(new DataBuffer().write(RESPONSE_SUCCESS).writeShort(PACKET_HEADER_LENGTH).toArray());
    return new StateReadOpCode();
  }
}
