/*
 * Callbacks for incoming messages, from message start through data and size hints to message end,
 * plus notifications. handleMessageEnd and deleteData reply with an EMessageResponse.
 */
package com.milador.live.driver.engine.protocol.ape;

import com.milador.live.penaccess.client.PenInputStream;

public interface IApeStateMachine {
	public enum EMessageResponse {
		DeleteStrokes,
		DoNothing
	}

	byte[] getCurrentCommand();

	void handleWaitingForCommand();

	void handleNewMessage();

	void handleMessageData(byte[] aData);

	void handleMessageSizeHint(int aReportedSize);

	EMessageResponse handleMessageEnd(Exception aError);

	void handleNotification(PenInputStream aData);

	EMessageResponse deleteData(Exception aError);

	void log(String aMessage);

}
