/*
 * Read-only pen settings with no setters in this class; each getter returns its field unchanged.
 */
package com.milador.live.penaccess.responseobjects;

public class Settings extends ResponseObject {

	private boolean btOn;
	private boolean btDisc;
	private String name;
	private long time;
	
	public boolean getBluetoothOn() {
		return btOn;
	}
	
	public boolean getDiscoverable() {
		return btDisc;
	}
	
	public String getName() {
		return name;
	}
	
	public long getTime() {
		return time;
	}
}
