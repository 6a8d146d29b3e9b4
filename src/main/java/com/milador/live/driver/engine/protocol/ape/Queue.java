package com.milador.live.driver.engine.protocol.ape;

import java.util.Vector;

/**
 * Blocking FIFO: getNext() waits while empty until add() notifies.
 */
public class Queue<T> {
	private Vector<T> _items = new Vector<T>();
	
	public synchronized T getNext() {
		// An interrupt or a wakeup without an add waits again; the interrupt is kept for the caller.
		boolean interrupted = false;
		while (_items.isEmpty()) {
			try {
				wait();
			}
			catch (InterruptedException ex) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return _items.remove(0);
	}
	
	public synchronized void add(T aItem) {
		_items.addElement(aItem);
		notify();
	}
}
