/*
 * Runs as a bound Android service that drives a PenManager and acts as its callback listener,
 * turning callbacks into Event records and passing results to one weakly held IServiceListener.
 * Events go into a history capped at MAX_EVENTS and each is announced through handleEvent. When
 * pen data arrives, a pen-to-phone event tracks progress; once the data is retrieved it is written
 * to a pen file, a launcher activity is started and the listener gets the file name. onCreate
 * builds the PenManager, and startSDK must run before pen data arrives because the write path
 * reads the settings it stores.
 */
package uk.co.callenia.penaccess.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.milador.live.penaccess.client.BluetoothDeviceList;
import com.milador.live.penaccess.client.BluetoothPairedDeviceList;
import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.client.IPenData;
import com.milador.live.penaccess.client.ISettings;
import com.milador.live.penaccess.client.PenManager;
import com.milador.live.penaccess.common.NotSupportedException;
import com.milador.live.penaccess.responseobjects.Info;
import com.milador.live.penaccess.responseobjects.Notification;
import com.milador.live.penaccess.responseobjects.Settings;
import com.milador.live.penaccess.responseobjects.Status;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.Vector;

import uk.co.callenia.common.fs.UtilFileSystem;

public class PenManagerService extends Service implements IPenAccessListener
{
  private static final String TAG = "PenManagerService";

  public static interface IServiceListener
  {
    void handleChooseDevice(BluetoothDeviceList aList);
    void handleDiscoverPairedEnded(boolean aHasDevices);
    void handleDiscoveryEnded(boolean aHasDevices);
    void handleEvent(Event aEvent);
    void handlePairedDevices(BluetoothPairedDeviceList aDevices);
    void handleSettings(Settings aSettings);
    void handleStatus(Status aStatus);
    void handleInfo(Info aInfo);
    void handleFailure(String aFailure);
    void handlePenFileReceived(String aFileName);
  }

  /**
   * Lets a client bound in the same process reach this service instance directly.
   */
  public class ServiceBinder extends Binder
  {
    public PenManagerService getService() { return PenManagerService.this; }
  }

  @Override public void onCreate()
  {
    Log.d(TAG, "onCreate");

    super.onCreate();

    _penManager = new PenManager();
    _tmr = new Timer();
  }
  @Override public void onDestroy()
  {
    Log.d(TAG, "onDestroy");

    _penManager.stop();
    _tmr.cancel();

    super.onDestroy();
  }

  @Override public int onStartCommand(Intent aIntent, int aFlags, int aStartId)
  {
    Log.d(TAG, "onStartCommand");

    // START_STICKY asks the system to recreate the service if it is killed.
    return Service.START_STICKY;
  }

  @Override public IBinder onBind(Intent aIntent)
  {
    Log.d(TAG, "onBind");

    return new ServiceBinder();
  }

  /**
   * The reply comes later through handleSettings, which forwards it to the listener; requestStatus
   * and requestInfo work the same way.
   */
  public void requestSettings() throws NotSupportedException, IOException
  {
    Log.d(TAG, "requestSettings");

    _penManager.getSettings();
  }
  public void requestStatus() throws NotSupportedException, IOException
  {
    Log.d(TAG, "requestStatus");

    _penManager.getStatus();
  }
  public void requestInfo() throws NotSupportedException, IOException
  {
    Log.d(TAG, "requestInfo");

    _penManager.getInfo();
  }
  public void setListener(IServiceListener aListener)
  {
    Log.d(TAG, "setListener");

    // Holds only one listener, and a new call replaces the old one; the weak reference lets the
    // listener be collected, after which callbacks to it are dropped.
    _listener = new WeakReference<IServiceListener>(aListener);
  }
  public void startSDK(ISettings aSettings)
  {
    Log.d(TAG, "startSDK");

    // Stored for the data-retrieved path, which reads enableDP201 to choose how the pen file is
    // named.
    _settings = aSettings;
    _penManager.start(this, this, aSettings);
  }

  public void stopSDK()
  {
    Log.d(TAG, "stopSDK");

    _penManager.stop();
  }

  /**
   * Copies the history while holding the same lock as addEvent, so callers can iterate safely; the
   * Event objects themselves are shared, so later progress or failure updates stay visible.
   */
  public synchronized Vector<Event> getEvents()
  {
    Log.d(TAG, "getEvents");

    Vector<Event> ret = _events == null ? null : new Vector<Event>();

    if (ret != null)
    {
      for (int i = 0; i < _events.size(); i++)
      {
        ret.add(_events.elementAt(i));
      }
    }
    return ret;
  }

  // Implement interface:
  @Override
  public void handleEnablingBluetooth()
  {
    addEvent(Event.EventEnum.EEnablingBluetooth);
  }
  @Override
  public void handleBluetoothEnabled(boolean aEnabled)
  {
    IServiceListener listener = getListener();

    // The listener hears about Bluetooth only when enabling fails.
    if ((aEnabled == false) && (listener != null)) listener.handleFailure("Couldn't enable Bluetooth");
  }
  @Override
  public void handleDiscoveryStarted()
  {
    addEvent(Event.EventEnum.EDiscovering);
  }
  @Override
  public void handleDiscoveryEnded(boolean aHasDevices)
  {
    addEvent(Event.EventEnum.EDiscoveryEnded, aHasDevices ? "Found Devices" : "Found No Devices");
    // With devices found, the listener is not told here; the device list arrives instead through
    // handleChooseDevice.
    if (aHasDevices==false)
    {
      IServiceListener listener = getListener();
      if (listener != null) listener.handleDiscoveryEnded(aHasDevices);
    }
  }
  @Override
  public void handleChooseDevice(BluetoothDeviceList aList)
  {
    // Exceptions thrown by the listener are swallowed so they do not reach the PenManager.
    try
    {
      IServiceListener listener = getListener();
      if (listener != null) listener.handleChooseDevice(aList);
    }
    catch (Exception pe)
    {
    }
  }

  @Override
  public void handleDiscoverPairedStarted()
  {
    addEvent(Event.EventEnum.EDiscoverPaired);
  }

  @Override
  public void handleDiscoverPairedEnded(boolean aHasDevices)
  {
    addEvent(Event.EventEnum.EDiscoverPairedEnded, aHasDevices ? "Found Paired Devices" : "Found No Paired Devices");
    if (aHasDevices==false)
    {
      IServiceListener listener = getListener();
      if (listener != null) listener.handleDiscoverPairedEnded(aHasDevices);
    }
  }

  @Override
  public void handlePairedDevices(BluetoothPairedDeviceList aList)
  {
    try
    {
      IServiceListener listener = getListener();
      if (listener != null) listener.handlePairedDevices(aList);
    }
    catch (Exception pe)
    {
    }
  }
  @Override
  public void handleWaitingForConnect()
  {
    addEvent(Event.EventEnum.EWaitingForConnect, "");
  }

  @Override
  public void handleConnected(BluetoothDevice aDevice)
  {
    addEvent(Event.EventEnum.EConnected, aDevice.getName());
  }
  @Override
  public void handleDisconnected(BluetoothDevice aDevice)
  {
    addEvent(Event.EventEnum.EDisconnected, "");
  }
  @Override
  public void handleData(final IPenData aPenData)
  {
    // Created before the transfer and updated as it proceeds; the listener sees it first through
    // handleEvent.
    final Event event = addEvent(Event.EventEnum.EPenToPhone);

    event.setName(aPenData.getName());
    // Kept in a field, so only the latest pen data's listener is held; each handleData replaces
    // it.
    _penDataListener = new IPenData.IPenDataListener()
    {
      @Override
      public void handleProgressChange(int aProgress)
      {
        event.setProgress(aProgress);
      }

      @Override
      public void handleDataRetrieved()
      {
        InputStream is;

        try
        {
          is = aPenData.getData();
          // Progress is set to 100 on completion, with the byte count taken from available().
          event.setProgress(100, is.available());
          event.setEncryptionOn(aPenData.getEncryptionOn());

          // With no data there is no file, no phone-to-server event, no activity launch and no
          // listener call.
          if (is.available() != 0)
          {
            final Event pToS = addEvent(Event.EventEnum.EPhoneToServer);
            pToS.setEncryptionOn(aPenData.getEncryptionOn());

            // The buffer is sized from available() and filled by a single read.
            byte[] bytes = new byte[is.available()];
            is.read(bytes);
            Log.d(TAG, "Writing Pen File...");
            String name = aPenData.getName();
            // The write helpers create this directory if needed and reject names that resolve
            // outside it, but they only write while external storage is mounted writable;
            // otherwise nothing is written and the listener is still told the name.
            File dir = new File(getFilesDir(), "files/penfiles/");

            if (_settings.enableDP201() == false)
            {
              Log.d(TAG, "Writing LP2 Pen File");
              // With a null or empty pen name, the name becomes the current time as day, month,
              // two-digit year, then hours to milliseconds, plus ".stf2", or ".stf2.enc" when
              // encrypted; otherwise the pen name is kept unchanged.
              name = UtilFileSystem.writeTimestampFile(dir, "ddMMyy_HHmmssSSS", name,
                                                       (aPenData.getEncryptionOn() == false) ? "stf2" : "stf2.enc", bytes            );
            }
            else
            {
              Log.d(TAG, "Writing LP1 Pen File");
              // The pen name is used as given with no extension, and name is not reassigned.
              UtilFileSystem.writeFile(dir, name, bytes);
            }

            Log.d(TAG, dir.getAbsolutePath());
            Log.d(TAG, name);
            Log.d(TAG, "Finished Writing Pen File");

            Intent intent = new Intent();

            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            intent.setComponent(new ComponentName("com.callenia.dataform.DataForm", "com.callenia.dataform.DataForm"));
            startActivity(intent);

            final IServiceListener listener = getListener();

            // Receives the generated timestamp name or the pen's own name.
            if (listener != null) listener.handlePenFileReceived(name);
          }
        }
        catch (Exception ex)
        {
          // Any failure, including I/O errors and a rejected name, marks the transfer failed and
          // is sent to the listener.
          Log.e(TAG, "[Failed upload]", ex);
          event.setFailed(ex.toString());
          sendFailure("Unable to write pen file: " + ex.getMessage());
        }
      }
    };
    aPenData.addDataListener(_penDataListener);
  }
  @Override
  public void handleNotification(Notification aNotification)
  {
    // Only the event type is recorded; the notification's contents are discarded.
    addEvent(Event.EventEnum.ENotification);
  }
  @Override
  public void handleSettings(Settings aSettings)
  {
    IServiceListener listener = getListener();
    if (listener != null) listener.handleSettings(aSettings);
  }
  @Override
  public void handleStatus(Status aStatus)
  {
    IServiceListener listener = getListener();
    if (listener != null) listener.handleStatus(aStatus);
  }
  @Override
  public void handleInfo(Info aInfo)
  {
    IServiceListener listener = getListener();
    if (listener != null) listener.handleInfo(aInfo);
  }
  @Override
  public void handleUnableToBond(String aErrorMessage)
  {
    sendFailure(aErrorMessage);
  }
  @Override
  public void log(String aText)
  {
    // Writes to standard output rather than the Android log.
    System.out.println("PenManagerService: " + aText);
  }

  // Protected functions:
  protected void sendFailure(final String aReason)
  {
    IServiceListener listener = getListener();
    if (listener != null) listener.handleFailure(aReason);
  }

  protected Event addEvent(Event.EventEnum aEnum)
  {
    return addEvent(new Event(aEnum));
  }

  protected Event addEvent(Event.EventEnum aEnum, String aAdditional)
  {
    return addEvent(new Event(aEnum, aAdditional));
  }

  /**
   * Appends, then drops the oldest entries until at most MAX_EVENTS remain, so the 101st add
   * removes element 0; the listener is called while the service lock is still held.
   */
  protected synchronized Event addEvent(Event aEvent)
  {
    _events.add(aEvent);

    while (_events.size() > MAX_EVENTS)
    {
      _events.removeElementAt(0);
    }

    IServiceListener listener = getListener();

    if (listener != null) listener.handleEvent(aEvent);

    return aEvent;
  }
  protected IServiceListener getListener()
  {
    // Null when no listener has been set or it has been collected.
    return _listener == null ? null : _listener.get();
  }

  // Private:
  private PenManager _penManager;
  private Timer _tmr;
  private WeakReference<IServiceListener> _listener;
  private Vector<Event> _events = new Vector<Event>();
  /**
   * Keeps a strong reference to the current transfer's listener.
   */
  private IPenData.IPenDataListener _penDataListener;
  private ISettings _settings;

  private static final int MAX_EVENTS = 100;
}
