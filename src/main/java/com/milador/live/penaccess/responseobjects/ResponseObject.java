package com.milador.live.penaccess.responseobjects;

import com.google.gson.Gson;

/**
 * Base of the objects parsed with Gson from the pen's JSON replies.
 */
public abstract class ResponseObject {

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
