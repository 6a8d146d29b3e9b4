/*
 * Read-only pen status with no setters in this class; each getter returns its stored field
 * unchanged.
 */
package com.milador.live.penaccess.responseobjects;

public class Status extends ResponseObject {

	private int battery;
	private long usedMem;
	private boolean memFull;
	private boolean encrOn;
	private boolean hasCA;


	public int getBattery() {
		return battery;
	}

	/**
	 * Returned as stored, with no unit conversion.
	 */
	public long getUsedMem() {
		return usedMem;
	}
	
	public boolean getMemFull() {
		return memFull;
	}
	
	public boolean getEncrOn() {
		return encrOn;
	}
	
	public boolean getHasCA() {
		return hasCA;
	}
	
}
