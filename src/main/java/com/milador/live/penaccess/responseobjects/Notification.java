package com.milador.live.penaccess.responseobjects;

public class Notification extends ResponseObject {

	/**
	 * No field is assigned here; unset ones read false or 0.
	 */
	private boolean getData;
	private int memThresh;

	public boolean shouldGetData() {
		return getData;
	}

	public int getMemThresh() {
		return memThresh;
	}
}
