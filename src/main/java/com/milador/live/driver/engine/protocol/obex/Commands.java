package com.milador.live.driver.engine.protocol.obex;

/**
 * The OBEX opcodes, response codes and header ids used by the OBEX states.
 */
public class Commands {
  // Opcodes, with the final bit set where the spec has it
  public final static byte CONNECT = (byte)0x80;
  public final static byte DISCONNECT = (byte)0x81;
  public final static byte PUT = 0x02;
  public final static byte PUT_FINAL = (byte)0x82;

  // Response codes, final bit set
  public final static byte RESPONSE_CONTINUE = (byte)0x90;
  public final static byte RESPONSE_SUCCESS = (byte)0xA0;

  // Header ids; the top two bits give the encoding of the header's value
  public final static byte HEADER_NAME = 0x01;
  public final static byte HEADER_BODY = 0x48;
  public final static byte HEADER_END_OF_BODY = 0x49;
  public final static int HEADER_ENCODING_MASK = 0xC0;
  public final static int HEADER_ENCODING_UNICODE = 0x00;
  public final static int HEADER_ENCODING_BYTES = 0x40;
  public final static int HEADER_ENCODING_BYTE = 0x80;

  public final static byte OBEX_VERSION = 0x10;
  /** The largest packet this side accepts, sent in the CONNECT response. */
  public final static int MAX_PACKET_LENGTH = 0xFFFF;
  /** Opcode or response code, then the 16-bit packet length. */
  public final static int PACKET_HEADER_LENGTH = 3;
}
