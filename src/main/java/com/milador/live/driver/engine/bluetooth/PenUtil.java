package com.milador.live.driver.engine.bluetooth;

import java.util.Locale;

public class PenUtil {
	/**
	 * Formats the low 48 bits as a Bluetooth address, e.g. 0x0012AB34CD56L gives
	 * "00:12:AB:34:CD:56".
	 */
	public static String formatBTAddress(long aAddress) {
		StringBuilder res = new StringBuilder();
		for (int shift = 40; shift >= 0; shift -= 8) {
			res.append(String.format(Locale.US, "%02X", (aAddress >> shift) & 0xFF));
			if (shift > 0) {
				res.append(':');
			}
		}
		return res.toString();
	}
}
