/*
 * Records one pen-service event: its type, creation time, and state that changes over time, such
 * as pen name, transfer progress, byte count, encryption and failure. Each synchronized setter
 * stores its value, builds a Runnable that forwards that value to the listener, keeps it as the
 * last update and runs it at once. setListener replays that last update, so a listener attached
 * after the fact still gets the newest notification. Getters and setAdditional are not
 * synchronized and do not notify anyone.
 */
package uk.co.callenia.penaccess.service;

public class Event
{
  public static enum EventEnum
  {
    ENotification,
    EPenToPhone,
    EPhoneToServer,
    EEnablingBluetooth,
    EDiscovering,
    EDiscoveryEnded,
    EDiscoverPaired,
    EDiscoverPairedEnded,
    EWaitingForConnect,
    EConnected,
    EDisconnected
  }

  public static interface IEventListener
  {
    public void setName(String aName);
    public void progressUpdate(int aProgress);
    public void progressUpdate(int aProgress, int aBytes);
    public void setEncryptionOn(boolean aEncryptionOn);
    public void failed(String aReason);
  }

  // Public:
  public Event(EventEnum aEnum, String aAdditional)
  {
    this(aEnum);
    _additional = aAdditional;
  }

  public Event(EventEnum aEnum)
  {
    _type = aEnum;
    _time = System.currentTimeMillis();
    _progress = 0;
  }

  /**
   * Only the most recent setter's notification is replayed, not earlier ones: after setName("P")
   * then setProgress(40), a new listener receives progressUpdate(40) but never setName("P").
   */
  public synchronized void setListener(IEventListener aListener)
  {
    _listener = aListener;
    if (_lastUpdate != null)
    {
      _lastUpdate.run();
    }
  }
  public synchronized void setName(final String aName)
  {
    _name = aName;
    _lastUpdate =  new Runnable()
    {
      public void run()
      {
        if (_listener != null) _listener.setName(aName);
      }
    };
    _lastUpdate.run();
  }
  public synchronized void setProgress(int aProgress)
  {
    _progress = aProgress;
    _lastUpdate = new Runnable()
    {
      public void run()
      {
        // Reads the field when run rather than capturing aProgress, so a replay reports the
        // current _progress.
        if (_listener != null) _listener.progressUpdate(_progress);
      }
    };
    _lastUpdate.run();
  }
  public synchronized void setProgress(int aProgress,  final int aBytes)
  {
    _progress = aProgress;
    _bytes = aBytes;
    _lastUpdate = new Runnable()
    {
      public void run()
      {
        // _progress is read at run time, while aBytes is captured when the setter ran.
        if (_listener != null) _listener.progressUpdate(_progress, aBytes);
      }
    };
    _lastUpdate.run();
  }
  public synchronized void setEncryptionOn(final boolean aEncryptionOn)
  {
    _encryptionOn = aEncryptionOn;
    _lastUpdate = new Runnable()
    {
      public void run()
      {
        if (_listener != null) _listener.setEncryptionOn(aEncryptionOn);
      }
    };
    _lastUpdate.run();
  }
  public synchronized void setFailed(final String aReason)
  {
    _failed = aReason;
    _lastUpdate = new Runnable()
    {
      public void run()
      {
        if (_listener != null) _listener.failed(aReason);
      }
    };
    _lastUpdate.run();
  }
  /**
   * Sends no listener notification and leaves the replayed update unchanged, so the text is only
   * visible through getAdditional.
   */
  public void setAdditional(String aStr)
  {
    _additional = aStr;
  }
  public EventEnum getType()
  {
    return _type;
  }
  public int getProgress()
  {
    return _progress;
  }
  public int getBytes()
  {
    return _bytes;
  }

  public long getTime()
  {
    return _time;
  }

  public String getAdditional()
  {
    return _additional;
  }
  public String getName()
  {
    return _name;
  }
  public String getFailed()
  {
    return _failed;
  }
  public boolean getEncryptionOn()
  {
    return _encryptionOn;
  }

  // Private:
  private IEventListener _listener;            // NULL indicates no listener.
  /**
   * Notification replayed by setListener; null until the first notifying setter runs, in which
   * case setListener notifies nothing.
   */
  private Runnable _lastUpdate;
  private EventEnum _type;            // The type of event:
  private int _progress;              // 0..100 percent.
  private int _bytes;                 // The number of bytes.
  private long _time;                 // System.currentTimeMillis().
  private String _additional;         // Human readable version of additional data.
  private String _name;               // Name of the pen.
  private String _failed;             // Non-NULL indicates failure.
  private boolean _encryptionOn;      // Indicates whether encryption is on.
}
