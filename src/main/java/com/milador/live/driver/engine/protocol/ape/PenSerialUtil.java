package com.milador.live.driver.engine.protocol.ape;

import java.util.Locale;

/**
 * Readable form of a pen id: its low 48 bits as 12 upper-case hex digits in groups of three, e.g.
 * 0x123456789ABCL gives "123-456-789-ABC".
 */
public class PenSerialUtil {
	private long _id;

	public PenSerialUtil(long aId) {
		_id = aId;
	}

	@Override
	public String toString() {
		String hex = String.format(Locale.US, "%012X", _id & 0xFFFFFFFFFFFFL);
		return hex.substring(0, 3) + "-" + hex.substring(3, 6) + "-" + hex.substring(6, 9) + "-" + hex.substring(9);
	}
}
