/*
 * Reads one message after the command state. Data packages go to the machine and each one is
 * confirmed, size hints are decoded, and an END header finishes the message and returns to the
 * command state.
 */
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
			ApeHeader header = readHeader();
			if (header.getCommandId() == END) {
				IApeStateMachine.EMessageResponse resp = getStateMachine().deleteData(header.isError());
				if (resp == IApeStateMachine.EMessageResponse.DeleteStrokes) {
					sendCommand(createDeleteDataCmd());
					// This header is the reply to the delete command, and its error, not the END
					// header's, is what handleMessageEnd receives.
					header = readHeader();
				}
				getStateMachine().handleMessageEnd(header.isError());
				return new StateCommand();
			}
			else if (header.getCommandId() == DATA_PACKAGE) {
				getStateMachine().handleMessageData(header.getPayload());
				sendCommand(CMD_DATA_CONFIRM);
			}
			else if (header.getCommandId() == DATA_SIZE_HINT) {
				// Reads the first four payload bytes as a big-endian int, so 00 00 10 00 is 4096;
				// a shorter payload throws out of run.
				int sizehint = ByteBuffer.wrap(header.getPayload()).getInt();
				getStateMachine().handleMessageSizeHint(sizehint);
			}
		}
	}
}
