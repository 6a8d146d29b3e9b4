/*
 * Callbacks that the OBEX parsing states use to log and to report a message's start, name, data
 * chunks and end.
 */
package com.milador.live.driver.engine.protocol.obex;

import com.milador.live.driver.engine.protocol.ape.IApeStateMachine;

public interface IObexStateMachine {
  public void        log(String aStr);
  public void        handleNewMessage();
  public void        handleMessageName(String aName);
  public void        handleMessageData(byte[] aData);
  public IApeStateMachine.EMessageResponse handleMessageEnd();
}
