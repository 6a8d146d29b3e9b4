package com.milador.live.penaccess.common;

/**
 * Thrown when the current state or protocol cannot carry out a request, e.g. pen queries over
 * OBEX.
 */
public class NotSupportedException extends Exception {
	private static final long serialVersionUID = 1L;
}
