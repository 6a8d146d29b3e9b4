package com.milador.live.driver.engine.protocol.ape.sm;

import com.milador.live.driver.engine.protocol.ape.ApeHeader;

import java.io.IOException;
import java.util.Arrays;

public class StateCommand extends ApeStateBase {

	public ApeStateBase run() throws IOException
	{
		ApeHeader confirmResp;
		ApeStateBase nextState;
		// Releases the queue so its next command can go out, then waits for the pen's reply.
		getStateMachine().handleWaitingForCommand();
		confirmResp = readHeader();
		// A CONFIRM while the current command is {2} stays in command state. Any other
		// header starts a message, and that header is consumed here, not passed on.
		if (confirmResp.getCommandId() != CONFIRM || !Arrays.equals(getStateMachine().getCurrentCommand(), new byte[] {2})) {
			getStateMachine().handleNewMessage();
			nextState = new StateDataPackage();
		}
		else {
			nextState = new StateCommand();
		}
		return nextState;
	}
	
	public boolean canSendCommand() {
		return true;
	}
	
	protected void sendCommand(byte[] aBuffer) throws IOException {
		getOStream().write(aBuffer);
		getOStream().flush();
	}
}
