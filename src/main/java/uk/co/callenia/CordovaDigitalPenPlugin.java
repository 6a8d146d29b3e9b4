/*
 * Connects Cordova's JavaScript actions to PenManagerService. Initialise starts and binds the
 * service and keeps its callback. When the binding connects, the SDK starts, Initialise gets an
 * OK, and status events and received pen files are then sent as JSON on that same kept callback.
 * ScanForPen restarts the SDK in scan mode. Its single answer comes from handleChooseDevice (the
 * device list) or from handleDiscoveryEnded (no devices). PairPen then picks a device from that
 * list by index. The other actions need the service to be connected, so Initialise has to be
 * called and its first OK received before them.
 */
package uk.co.callenia;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.milador.live.penaccess.client.BluetoothDeviceList;
import com.milador.live.penaccess.client.BluetoothPairedDeviceList;
import com.milador.live.penaccess.responseobjects.Info;
import com.milador.live.penaccess.responseobjects.Status;

import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.callenia.penaccess.service.Event;
import uk.co.callenia.penaccess.service.PenManagerService;

public class CordovaDigitalPenPlugin extends CordovaPlugin implements PenManagerService.IServiceListener
{
	// Attributes

	private static final String	TAG						= "CordovaDigitalPenPlugin";

	/**
	 * Null until the service connects. Each action except Initialise calls it directly.
	 */
	private PenManagerService	_sdk;
	private SDKServiceConnection	_conn;
	/**
	 * Created when the service connects, then changed in place by the actions before each restart
	 * of the SDK.
	 */
	private Settings _settings;
	/**
	 * The latest device list from handleChooseDevice; PairPen indexes into it.
	 */
	private BluetoothDeviceList _scanResults;
	/**
	 * Initialise's callback, kept open for the connection OK, the status events and the received
	 * pen files.
	 */
	private CallbackContext _callbackContext;
	/**
	 * The latest ScanForPen callback. It is finished once, with either the device list or a plain
	 * OK.
	 */
	private CallbackContext _scanCallbackContext;

	private boolean _bluetoothSupported = false;
	/**
	 * The last value given to SetPenEnabled. SetPenModel restarts the SDK only while it is true.
	 */
	private boolean _penEnabled = false;

	// Plugin methods
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		boolean  retval;

		Log.d(TAG, "execute " + action);

		// A known action returns true even when it reports an error through its callback.
		retval = true;

		if (action.equals("Initialise"))
		{
			this.Initialise(args,callbackContext);
		}
		else if (_sdk != null && !_bluetoothSupported && action.matches("SetPenModel|SetPenEnabled|ScanForPen|PairPen"))
		{
			// The SDK failed to start when the service connected, so no other action can use it.
			callbackContext.error("Bluetooth Not Supported");
		}
		else if (action.equals("SetPenModel"))
		{
			this.SetPenModel(args,callbackContext);
		}
		else if (action.equals("SetPenEnabled"))
		{
			this.SetPenEnabled(args,callbackContext);
		}
		else if (action.equals("ScanForPen"))
		{
			this.ScanForPen(args,callbackContext);
		}
		else if (action.equals("PairPen"))
		{
			this.PairPen(args,callbackContext);
		}
		else 
		{
			// Returning false tells Cordova the action is not known to this plugin.
			retval = false;
		}
		
		return retval;
	}

	
	private void Initialise(JSONArray args, CallbackContext callbackContext) 
	{
		Log.d(TAG, "Initialising...");

		// Calling Initialise again replaces the kept callback, so later events go to the newest
		// caller.
		_callbackContext = callbackContext;

		Context context = cordova.getActivity().getApplicationContext();
		Intent i = new Intent(context, PenManagerService.class);
		
		Log.d(TAG, "Starting Service");

		context.startService(i);

		// Flag 0 means binding does not create the service; the startService call above does.
		// Until onServiceConnected runs, _sdk and _settings are null, and the other actions throw;
		// Initialise's OK is sent from there. A binding of an earlier Initialise is released first.
		if (_conn != null)
		{
			context.unbindService(_conn);
		}
		// The new connection is stored in _conn whether or not bindService succeeds.
		if (!context.bindService(i, _conn = new SDKServiceConnection(), 0))
		{
			Log.d(TAG, "Service not bound (1)");
		}

		Log.d(TAG, "_conn == null: " + (_conn == null));
		
	}

	private void SetPenModel(JSONArray args, CallbackContext callbackContext)
	{
		String PenModel;
		
		// The SDK is stopped before the setting changes and restarted only if the pen is enabled,
		// so with the pen disabled it stays stopped.
		_sdk.stopSDK();
		
		// A missing first argument leaves this default, so an empty argument list selects DP-201.
		// Any other model name turns DP201 mode off.
		PenModel = "DP-201";
		try
		{
			PenModel  = args.getString(0);
		}
		catch (JSONException e)
		{}
		
		Log.d(TAG, "SetPenModel " + PenModel);

		if (PenModel.equals("DP-201"))
		{
			_settings.setEnableDP201(true);
		}
		else
		{
			_settings.setEnableDP201(false);
		}
		
		if (_penEnabled)
		{
			_sdk.startSDK(_settings);
		}

		PluginResult pr = new PluginResult(PluginResult.Status.OK);
		callbackContext.sendPluginResult(pr);
	}

	private void SetPenEnabled(JSONArray args, CallbackContext callbackContext)
	{
		boolean PenEnabled;
		
		try
		{
			PenEnabled  = args.getBoolean(0);
		}
		catch (JSONException e)
		{
			// A missing or non-boolean first argument counts as false, which leaves the SDK
			// stopped.
			PenEnabled = false;
		}
		
		_penEnabled = PenEnabled;
		
		_sdk.stopSDK();
		
		if (PenEnabled)
		{
			// Scan mode is cleared, so enabling the pen doesn't restart a new-pen scan left over
			// from ScanForPen.
			_settings.setScanForNewPen(false);
			_sdk.startSDK(_settings);
		}

		PluginResult pr = new PluginResult(PluginResult.Status.OK);
		callbackContext.sendPluginResult(pr);
	}

	private void ScanForPen(JSONArray args, CallbackContext callbackContext)
	{
		// Scanning starts even while the pen is disabled. A second ScanForPen replaces the earlier
		// callback, and that earlier callback then gets no result.
		_sdk.stopSDK();
		
		_settings.setScanForNewPen(true);

		_sdk.startSDK(_settings);
		
		// The result is sent later from handleChooseDevice or handleDiscoveryEnded
		_scanCallbackContext = callbackContext;
	}

	private void PairPen(JSONArray args, CallbackContext callbackContext)
	{
		try
		{
			int DeviceIdx;
			// An out-of-range index throws from get below, and that exception is not caught here.
			// Without an index or earlier scan results nothing is chosen, and an error is sent.
			DeviceIdx = args.getInt(0);
			
			Log.d(TAG, "Pairing Device " + DeviceIdx);

			if (_scanResults != null)
			{
				Vector<BluetoothDevice> devices = _scanResults.getDevices();
				
				Log.d(TAG, "Choose Device...");
				_scanResults.chooseDevice( devices.get(DeviceIdx) );
				Log.d(TAG, "Paired" );
			}
			else
			{
				callbackContext.error("No pens scanned");
				return;
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Error pairing", e);
			callbackContext.error("No pen index");
			return;
		}
		
		// OK is sent as soon as chooseDevice returns.
		PluginResult pr = new PluginResult(PluginResult.Status.OK);
		callbackContext.sendPluginResult(pr);
	}
	
	/*
	 * IServiceListener methods
	 */

	@Override
	public void handleFailure(String aReason)
	{
		Log.d(TAG, "IServiceListener.handleFailure: " + aReason);
	}

	@Override
	public void handleDiscoveryEnded(boolean aHasDevices)
	{
		Log.d(TAG, "IServiceListener.handleDiscoveryEnded: " + aHasDevices );
		
		// Found devices are reported by handleChooseDevice instead. With none, the SDK returns to
		// normal mode and the scan call ends with an OK that carries no devices object.
		if (!aHasDevices)
		{
			_sdk.stopSDK();
			
			_settings.setScanForNewPen(false);

			_sdk.startSDK(_settings);
			
			PluginResult pr = new PluginResult(PluginResult.Status.OK);
			_scanCallbackContext.sendPluginResult(pr);
		}
	}

	@Override
	public void handleChooseDevice(BluetoothDeviceList aDevices)
	{
		Log.d(TAG, "IServiceListener.handleChooseDevice" );
		
		// The answer has the form {"devices":[{"index":0,"deviceName":...,"deviceAddress":...}]}.
		// If a put throws, the object built so far is sent.
		_scanResults = aDevices;
		
		Vector<BluetoothDevice> devices = aDevices.getDevices();
		
		JSONObject result = new JSONObject();
		JSONArray jdevices = new JSONArray();

		try
		{
				for (int aidx = 0; aidx < devices.size(); aidx++)
				{
					JSONObject jdevice = new JSONObject();

					jdevice.put("index", aidx);
					jdevice.put("deviceName", devices.get(aidx).getName());
					jdevice.put("deviceAddress",devices.get(aidx).getAddress());
					
					jdevices.put(jdevice);
				}
				
				result.put("devices", jdevices );
		}
		catch (JSONException e)
		{
		}
		
		// Sent without keepCallback, so this finishes the scan call.
		PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
		_scanCallbackContext.sendPluginResult(pr);
	}

	@Override
	public void handleDiscoverPairedEnded(boolean aHasDevices)
	{
		Log.d(TAG, "IServiceListener.handleDiscoverPairedEnded: " + aHasDevices );
	}

	@Override
	public void handlePairedDevices(BluetoothPairedDeviceList aDevices)
	{
		Log.d(TAG, "IServiceListener.handlePairedDevices" );
	}

	@Override
	public void handleInfo(Info aInfo)
	{
		Log.d(TAG, "IServiceListener.handleInfo" );
	}

	@Override
	public void handleSettings(com.milador.live.penaccess.responseobjects.Settings aSettings)
	{
		Log.d(TAG, "IServiceListener.handleSettings" );
	}

	@Override
	public void handleStatus(Status aStatus)
	{
		Log.d(TAG, "IServiceListener.handleStatus: " + aStatus );
	}

	@Override
	public void handleEvent(Event aEvent)
	{
		Log.d(TAG, "IServiceListener.handleEvent: " + aEvent.getType() );
		
		// Nothing is forwarded until Initialise has stored a callback.
		if (_callbackContext != null)
		{
			try
			{
				JSONObject result = new JSONObject();
				
				result.put("action", "StatusChanged");
				result.put("status", aEvent.getType().toString() );
				
				PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
				// keepCallback leaves Initialise's callback open, so later events and files can
				// use it again.
				pr.setKeepCallback(true); 
				_callbackContext.sendPluginResult(pr);
			}
			catch (JSONException e)
			{
			}
		}
	}

	@Override
	public void handlePenFileReceived(String fileName)
	{
		Log.d(TAG, "IServiceListener.handlePenFileReceived: " + fileName );

		// Like handleEvent, this needs Initialise's callback; the JavaScript side tells the two
		// kinds of result apart by the "action" field.
		if (_callbackContext != null)
		{
			try
			{
				JSONObject result = new JSONObject();
				
				result.put("action", "PenFileReceived");
				result.put("fileName", fileName );
				
				PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
				pr.setKeepCallback(true); 
				_callbackContext.sendPluginResult(pr);
			}
			catch (JSONException e)
			{
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// The service keeps running; only this plugin's binding of it is released.
		if (_conn != null)
		{
			cordova.getActivity().getApplicationContext().unbindService(_conn);
			// Clearing _conn stops a later Initialise from unbinding this connection a second
			// time.
			_conn = null;
		}
	}

	// Private Methods

	private void handlePenResponse(Vector<View> aViews)
	{
		
	}

	private Vector<View> createEvents(Vector<Event> aEvents)
	{
		Vector<View> ret = new Vector<View>();
		for (Event e : aEvents)
		{
			View v = createEvent(e);
			if (v != null)
			{
				if (ret.isEmpty())
				{
					ret.add(v);
				}
				else
				{
					ret.insertElementAt(v, 0);
				}
			}
		}

		return ret;
	}

	private View createEvent(Event aEvent)
	{
		return null;
	}

	// Inner Classes

	private class SDKServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			Log.d(TAG, "Service connected");

			// The cast works only with the service's local binder, so the service must run in this
			// process.
			_sdk = ((PenManagerService.ServiceBinder) service).getService();

			_sdk.setListener(CordovaDigitalPenPlugin.this);

			try
			{
				// _settings is assigned before startSDK runs, so it is set even when the start
				// throws. A NullPointerException from the start is taken to mean Bluetooth is not
				// supported.
				_sdk.startSDK( (_settings = new Settings(false, true) ) );
				_bluetoothSupported = true;
				Log.d(TAG, "Bluetooth Supported");
			}
			catch (NullPointerException e)
			{
				_bluetoothSupported = false;
				Log.d(TAG, "Bluetooth Not Supported", e);
			}

			// The OK goes out whether or not Bluetooth is supported; the check in execute then
			// rejects the actions that use the SDK.
			PluginResult pr = new PluginResult(PluginResult.Status.OK);
			pr.setKeepCallback(true); 
			_callbackContext.sendPluginResult(pr);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			Log.d(TAG, "Service disconnected");
			// Only the connection is cleared, and only if no later Initialise replaced it; _sdk still
			// refers to the disconnected service.
			if (_conn == this)
			{
				_conn = null;
			}
		}
	}
}
