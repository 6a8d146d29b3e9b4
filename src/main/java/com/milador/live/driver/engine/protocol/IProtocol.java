/*
 * Contract for a pen link protocol: init hands it a client's input and output streams, the get and
 * send methods issue requests over them, and stop ends it.
 */
package com.milador.live.driver.engine.protocol;

import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.common.NotSupportedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IProtocol {
	void init(IPenAccessListener aListener, InputStream aIStream,
			  OutputStream aOStream);
	void getInfo() throws IOException, NotSupportedException;
	void getSettings() throws IOException, NotSupportedException;
	void getStatus() throws IOException, NotSupportedException;
	void sendCommand(int aCommandId) throws IOException, NotSupportedException;
	void stop();
}
