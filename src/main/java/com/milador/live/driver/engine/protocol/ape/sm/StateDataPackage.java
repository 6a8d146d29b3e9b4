package com.milador.live.driver.engine.protocol.ape.sm;

import com.milador.live.driver.engine.protocol.ape.ApeHeader;
import com.milador.live.driver.engine.protocol.ape.IApeStateMachine;

import java.io.IOException;
import java.nio.ByteBuffer;

public class StateDataPackage extends ApeStateBase {

	/**
	 * Loops until an END header. Ids other than END, DATA_PACKAGE and DATA_SIZE_HINT are ignored.
	 */
	public ApeStateBase run() throws IOException {
		while (true) {
			ApeHeader confirmResp = readHeader();
			if (confirmResp.getCommandId() == END) {
				IApeStateMachine.EMessageResponse resp = getStateMachine().deleteData(confirmResp.isError());
				if (resp == IApeStateMachine.EMessageResponse.DeleteStrokes) {
					sendCommand(createDeleteDataCmd());
					// The delete reply replaces the end header, so handleMessageEnd sees its error
					// flag.
					confirmResp = readHeader();
				}
				getStateMachine().handleMessageEnd(confirmResp.isError());
				return new StateCommand();
			}
			else if (confirmResp.getCommandId() == DATA_PACKAGE) {
				getStateMachine().handleMessageData(confirmResp.getPayload());
				// Every data package is confirmed before the next header is read.
				sendCommand(CMD_DATA_CONFIRM);
			}
			else if (confirmResp.getCommandId() == DATA_SIZE_HINT) {
				// Reads the payload's first four bytes as a big-endian int. A shorter payload
				// throws BufferUnderflowException.
				int sizehint = ByteBuffer.wrap(confirmResp.getPayload()).getInt();
				getStateMachine().handleMessageSizeHint(sizehint);
			}
		}
	}
}
