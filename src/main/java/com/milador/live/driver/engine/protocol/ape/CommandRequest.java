/*
 * Pairs a command id with a request type, which is GET unless one is given; equals treats two
 * requests as the same when both id and type match.
 */
package com.milador.live.driver.engine.protocol.ape;

public class CommandRequest {
	private int _commandId;
	private byte _type;
	
	public CommandRequest(int aCommandId) {
		this(aCommandId, Commands.GET);
	}
	
	public CommandRequest(int aCommandId, byte aType) {
		_commandId = aCommandId;
		_type = aType;
	}
	
	public int getCommandId() {
		return _commandId;
	}
	
	public byte getType() {
		return _type;
	}
	
	public boolean equals(Object object) {
		CommandRequest commandRequest = (CommandRequest) object;
		return getCommandId() == commandRequest.getCommandId() 
				&& getType() == commandRequest.getType();
	}	
}
