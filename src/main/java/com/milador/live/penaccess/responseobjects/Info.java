/*
 * Read-only pen device details with no setters in this class; getters return fields as stored,
 * except the Bluetooth address and serial, which are formatted from raw numbers.
 */
package com.milador.live.penaccess.responseobjects;

import com.milador.live.driver.engine.bluetooth.PenUtil;
import com.milador.live.driver.engine.protocol.ape.PenSerialUtil;
import com.google.gson.Gson;

public class Info extends ResponseObject {

	private long btAddr;
	private long totalMem;
	private int vid;
	private int pid;
	private String fwVersion;
	private long id;
	
	public String getBluetoothAddress() {
		return PenUtil.formatBTAddress(btAddr);
	}

	public long getTotalMemory() {
		return totalMem;
	}
	
	public int getVendorID() {
		return vid;
	}
	
	public int getProductID() {
		return pid;
	}
	
	public String getFirmwareVersion() {
		return fwVersion;
	}
	
	public long getID() {
		return id;
	}
	
	public String getPenSerial() {
		return new PenSerialUtil(id).toString();
	}

	@Override
	public String toString() {
		// Gson writes private fields under their own names, such as btAddr, so the JSON holds raw
		// numbers, not formatted getter values.
		return new Gson().toJson(this);
	}
	
		
}
