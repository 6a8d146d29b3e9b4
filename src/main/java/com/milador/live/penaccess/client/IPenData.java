/*
 * Read-only view of one received pen file, with a listener for progress and retrieval events.
 */
package com.milador.live.penaccess.client;

import java.io.InputStream;

public interface IPenData {
  public long getPenId();
  public String getName();
  public InputStream getData();
  public boolean isCompleted();
  public boolean getEncryptionOn();
  public void addDataListener(final IPenDataListener aListener);

  public static interface IPenDataListener {
    public void handleProgressChange(final int aPercentage);
    public void handleDataRetrieved();
  }
}
