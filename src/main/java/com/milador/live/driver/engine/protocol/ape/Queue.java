package com.milador.live.driver.engine.protocol.ape;

import java.util.Vector;

/**
 * Blocking FIFO: getNext() waits while empty until add() notifies.
 */
public class Queue<T> {
	private Vector<T> _items = new Vector<T>();
	
	public synchronized T getNext() {
		if (_items.isEmpty()) {
			try {
				wait();
			}
			catch (Exception ex) {
			}
		}
		return _items.remove(0);
	}
	
	public synchronized void add(T aItem) {
		_items.addElement(aItem);
		notify();
	}
}
