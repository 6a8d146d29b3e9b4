/*
 * Receives files over OBEX by running a chain of parser states on the given streams and collecting
 * each message into a PenData that is passed to the listener. init blocks the calling thread: it
 * creates the first PenData, then calls init on each state in turn until one returns null. The
 * states report back through the IObexStateMachine callbacks. Settings, status, info and command
 * requests throw NotSupportedException.
 */
package com.milador.live.driver.engine.protocol.obex;

import com.milador.live.driver.engine.protocol.IProtocol;
import com.milador.live.driver.engine.protocol.ape.IApeStateMachine;
import com.milador.live.driver.engine.protocol.ape.PenData;
import com.milador.live.driver.engine.protocol.obex.sm.ObexStateBase;
import com.milador.live.driver.engine.protocol.obex.sm.StateReadOpCode;
import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.common.NotSupportedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ProtocolObex extends Commands implements IProtocol, IObexStateMachine {
  private PenData _curData;
  private IPenAccessListener _listener;

  public static interface ProtocolObexLog {
    public void log(String aStr);
  }

  @Override
  public void init(final IPenAccessListener aListener, final InputStream aIStream, final OutputStream aOStream) {
    _listener = aListener;
    // Any exception ends reading and nothing is reported, whether it is end of stream or the
    // IOException raised for a zero opcode.
    try {
      // This must run before the loop, because _curData stays null until then and would fail on
      // the first name or data callback.
      handleNewMessage();
      ObexStateBase curState = new StateReadOpCode();
      // Each state returns the next state, and null ends the loop.
      while (curState != null) {
        curState = curState.init(this, aIStream, aOStream);
      }
    } catch (final Exception e) {
    }
  }

  @Override
  public void stop() {
  }

  @Override
  public void getSettings() throws IOException, NotSupportedException {
    throw new NotSupportedException();
  }

  @Override
  public void getStatus() throws IOException, NotSupportedException {
    throw new NotSupportedException();
  }

  @Override
  public void getInfo() throws IOException, NotSupportedException {
    throw new NotSupportedException();
  }

  @Override
  public void sendCommand(final int aCommandId) throws IOException, NotSupportedException {
    throw new NotSupportedException();
  }

  @Override
  public void log(final String aStr) {
    _listener.log(aStr);
  }

  @Override
  public void handleNewMessage() {
    _curData = new PenData();
    // The listener gets the PenData as soon as it is created, before any name or bytes are added.
    _listener.handleData(_curData);
  }

  @Override
  public void handleMessageName(final String aName) {
    _curData.setName(aName);
    // Encryption is set when the name contains .pgc2 in any letter case, as in DOC.PGC2 or
    // a.pgc2.bak, and a null name clears it.
    _curData.setEncrOn((aName != null) && (aName.toLowerCase().indexOf(".pgc2") != -1));
  }

  @Override
  public void handleMessageData(final byte[] aData) {
    _curData.addPackage(aData);
  }

  @Override
  public IApeStateMachine.EMessageResponse handleMessageEnd() {
    // This completes the current PenData without creating another, so a following message relies
    // on handleNewMessage being called again.
    _curData.setComplete();
    return IApeStateMachine.EMessageResponse.DoNothing;
  }
}
