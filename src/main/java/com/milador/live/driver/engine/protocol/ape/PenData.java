/*
 * Holds one data transfer. Packages are appended to a PenInputStream, and a weakly held listener
 * gets percent progress measured against the size hint. setComplete marks the end and tells the
 * listener. The name, pen id and encryption flag are plain attributes.
 */
package com.milador.live.driver.engine.protocol.ape;

import com.milador.live.penaccess.client.IPenData;
import com.milador.live.penaccess.client.PenInputStream;

import java.lang.ref.WeakReference;

public class PenData implements IPenData {
	private String _name;
	private long _sizeHint;
	private PenInputStream _stream;
	private boolean _encrOn;
	private boolean _complete;
	private long _penId;
	/**
	 * Only a weak reference, so the caller must keep its listener reachable, or progress and
	 * completion calls stop without notice.
	 */
	private WeakReference<IPenDataListener> _listener;
	
	public PenData() {
		_stream =  new PenInputStream();
	}
	
	public void setPenId(long aPenId) {
		_penId = aPenId;
	}
	
	public void setEncrOn(boolean aEncrOn) {
		_encrOn = aEncrOn;
	}
	
	public void setSizeHint(long aSizeHint) {
		_sizeHint = aSizeHint;
	}
	
	public void setName(String aName) {
		_name = aName; 
	}
	
	public void addPackage(byte[] aBytes) {
		_stream.addPackage(aBytes);
		IPenDataListener listener = getListener();

		// A size hint of zero or less skips progress reporting.
		if (listener != null && _sizeHint > 0) {		
			// Available bytes are taken as a percentage of the hint: 250 of 1000 gives 25, and
			// 1500 of 1000 gives 150, which is clamped below to 100.
			int progress = (int)(_stream.available() * 100 / _sizeHint);

			if (progress > 100) {
				progress = 100;
			}

			listener.handleProgressChange(progress);
		}
	}
	
	public synchronized void setComplete() {
		 _complete = true;

		 IPenDataListener listener = getListener();

		 if (listener != null) {
			 listener.handleDataRetrieved();
		 }
	}
	
	public synchronized boolean isCompleted() {
		return _complete;
	}
	
	public void addDataListener(IPenDataListener aListener) {
		// Replaces any earlier listener.
		_listener = new WeakReference<IPenDataListener>(aListener);
			
		// If we where completed during our registration to the listener...
		if (_complete) {
			// ...give the listener a chance to receive the full data content 
			aListener.handleDataRetrieved();
		}
	}
	
	public PenInputStream getData() {
		return _stream;
	}
	
	public String getName() {
		return _name;
	}
	
	public long getPenId() {
		return _penId;
	}
	
	public boolean getEncryptionOn() {
		return _encrOn;
	}
	
	private IPenDataListener getListener() {
		return _listener != null ? _listener.get() : null;
	}
}
