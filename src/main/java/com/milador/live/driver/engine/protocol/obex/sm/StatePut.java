package com.milador.live.driver.engine.protocol.obex.sm;

import com.milador.live.driver.engine.protocol.DataBuffer;
import com.milador.live.driver.engine.protocol.obex.ObexHeader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One PUT packet of an object: its Name goes to the machine, and so do its Body and End-of-Body
 * bytes. The client is asked to go on.
 */
public class StatePut extends ObexStateBase {
  private final ObexHeader _header;

  public StatePut(final ObexHeader aHeader) {
    _header = aHeader;
  }

  @Override
  public ObexStateBase run() throws IOException {
    final byte[] packet = new byte[_header.getPayloadLen()];
    readForLength(packet);
    final ByteBuffer headers = ByteBuffer.wrap(packet);
    while (headers.hasRemaining()) {
      final byte id = headers.get();
      switch (id & HEADER_ENCODING_MASK) {
      case HEADER_ENCODING_UNICODE:
      case HEADER_ENCODING_BYTES:
        // The 16-bit length counts the id and itself.
        final byte[] value = new byte[(headers.getShort() & 0xFFFF) - 3];
        headers.get(value);
        if (id == HEADER_NAME) {
          // UTF-16BE, ending with a zero character.
          getStateMachine().handleMessageName(new String(value, StandardCharsets.UTF_16BE).replace("\0", ""));
        } else if (id == HEADER_BODY || id == HEADER_END_OF_BODY) {
          getStateMachine().handleMessageData(value);
        }
        break;
      case HEADER_ENCODING_BYTE:
        headers.get();
        break;
      default:
        headers.getInt();
      }
    }
    return answer();
  }

  protected ObexStateBase answer() throws IOException {
    sendCommand(new DataBuffer().write(RESPONSE_CONTINUE).writeShort(PACKET_HEADER_LENGTH).toArray());
    return new StateReadOpCode();
  }
}
