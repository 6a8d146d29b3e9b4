package com.milador.live.driver.engine.protocol.obex;

/**
 * The start of one OBEX packet: its opcode and its length, which counts these 3 bytes too.
 */
public class ObexHeader {
  private final byte _opCode;
  private final int _packetLength;

  public ObexHeader(final byte aOpCode, final int aPacketLength) {
    _opCode = aOpCode;
    _packetLength = aPacketLength;
  }

  /**
   * The signed opcode, e.g. -128 for CONNECT (0x80).
   */
  public byte getCommandId() {
    return _opCode;
  }

  /**
   * The bytes of the packet left to read after its header.
   */
  public int getPayloadLen() {
    return _packetLength - Commands.PACKET_HEADER_LENGTH;
  }
}
