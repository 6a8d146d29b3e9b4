/*
 * Constants and builders for the byte commands of the request protocol. Each message is a one-byte
 * command code, then a two-byte big-endian payload length, then the payload, all built with
 * DataBuffer. The create methods each name an object to get or delete.
 */
package com.milador.live.driver.engine.protocol.ape;

import com.milador.live.driver.engine.protocol.DataBuffer;

public class Commands {

	public final static int CMD_STATUS_QUEUED = 0;
	public final static int CMD_STATUS_REQUEST_SENT = 1;
	
	// Request types
	public final static byte GET = 0;
	public final static byte PUT = 1;
	public final static byte START = 2;
	public final static byte DELETE = 2;
	
	// Commands
    public final static byte HANDSHAKE_START = 0;
    public final static byte HANDSHAKE_END = 1;
    public final static byte CONFIRM = 3;
    public final static byte END = 4;
    public final static byte DATA_PACKAGE = 5;
    public final static byte DATA_CONFIRM = 6;
    public final static byte DATA_SIZE_HINT = 7;
    public final static byte DATA_END = 8;
    public final static byte NOTIFICATION = 9;
	
	public final static int STATUS_OK = 0;
	public final static int STATUS_USER_ABORT = 1; 
	public final static int STATUS_GENERIC_ERROR = 2;
	public final static int STATUS_UNKNOWN_CMD = 3;
	public final static int STATUS_OBJECT_NOT_FOUND = 4;
	public final static int STATUS_MEMORY_FULL = 5;
	public final static int STATUS_BATTERY_LOW = 6;
	public final static int STATUS_CMD_IN_PROGRESS = 7;
	public final static int STATUS_NOT_PERMITTED = 8;
	public final static int STATUS_OBJECT_REFUSED = 9;
	
	private final static byte[] PROTOCOL_IDENTIFIER = { (byte)0xfa, 0x57, 0x5a, (byte)0xab };
	
	
	/**
	 * Seven bytes: code 0, length 4, then the four identifier bytes.
	 */
	public final static byte[] CMD_HANDSHAKE_START = new DataBuffer()
											.write(Commands.HANDSHAKE_START)
											.writeShort(PROTOCOL_IDENTIFIER.length)
											.write(PROTOCOL_IDENTIFIER)
											.toArray();
	
	/**
	 * Four bytes: code 6, length 1, then status 0.
	 */
	public final static byte[] CMD_DATA_CONFIRM = new DataBuffer()
											.write(Commands.DATA_CONFIRM)
											.writeShort(1)
											.write((byte) Commands.STATUS_OK)
											.toArray();

	public static final byte[] createGetDataCmd() {
		return createCommand("strokes.stf2", Commands.GET);
	}
	
	public static final byte[] createGetStatusCmd() {
		return createCommand("status.json", Commands.GET);
	}

	public static final byte[] createGetSettingsCmd() {
		return createCommand("settings.json", Commands.GET);
	}

	public static final byte[] createGetInfoCmd() {
		return createCommand("info.json", Commands.GET);
	}

	/**
	 * Uses the same command code and name as createGetDataCmd and differs only in the request-type
	 * byte.
	 */
	public static final byte[] createDeleteDataCmd() { 
		return createCommand("strokes.stf2", Commands.DELETE);
	}

	/**
	 * The payload is the request type, the UTF-8 name and a trailing zero byte, so its length is
	 * the name length plus 2. For "status.json" as a GET, the 11 name bytes give a length of 13,
	 * written as 0x00 0x0D, and the message is 16 bytes including the leading code 2.
	 */
	private static byte[] createCommand(String aCmd, byte aRequestType) {
		byte[] CMD = null;
		
		try {
			CMD = aCmd.getBytes("UTF-8");
		} catch (Exception e) { }
		
		return new DataBuffer()
	 		.write(Commands.START)
	 		.writeShort(1+CMD.length+1)
	 		.write(aRequestType)
	 		.write(CMD)
	 		.write((byte)0)
	 		.toArray();
	}

	/**
	 * A non-static inner class, so a Header can only be created through a Commands instance.
	 */
	public class Header {
		private int _id;
		private int _size;
		
		public Header(int aId, int aSize) {
			_id = aId;
			_size = aSize;
		}
		
		public int getId() {
			return _id;
		}
		
		public int getSize() {
			return _size;
		}
	}
}
