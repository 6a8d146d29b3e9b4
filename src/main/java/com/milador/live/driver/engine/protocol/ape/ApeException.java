/*
 * An IOException whose toString gives only the reason text passed in, without the class name.
 */
package com.milador.live.driver.engine.protocol.ape;

import java.io.IOException;

public class ApeException extends IOException {
	private static final long serialVersionUID = 1L;
	private String _reason;
	
	public ApeException(String aReason) {
		super();
		_reason = aReason;
	}
	
	@Override
	public String toString() {
		return _reason;
	}
}
