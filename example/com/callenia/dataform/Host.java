package com.callenia.dataform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import uk.co.callenia.penaccess.service.Event;
import uk.co.callenia.penaccess.service.PenManagerService;

/**
 * Plays, under Robolectric, the parts around the plug-in that the phone and the host app play:
 * Android starting and binding PenManagerService, cordova.js calling the plug-in through
 * window.prompt, the page polling for its messages, and the phone's Bluetooth stack broadcasting.
 */
public class Host
{
	public static final String PAGE = "file:///android_asset/www/index.html";
	/** Cordova's bridge mode in which the page polls for its messages. */
	private static final int POLLING_BRIDGE = 0;

	public final Application app = RuntimeEnvironment.getApplication();
	public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	public final DataForm activity;
	public final PenManagerService service;
	private final WebView _view;
	private final String _secret;
	private int _callbackId;
	private int _seenEvents;

	public Host()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(DataForm.class).setup().get();
		_view = (WebView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		// Android's part: Robolectric only records startService, so the service is created here
		// and handed to bindService.
		service = Robolectric.setupService(PenManagerService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PenManagerService.class), service.onBind(null));
		_secret = prompt("", "gap_init:" + POLLING_BRIDGE);
	}

	/**
	 * Calls an action of the plug-in as cordova.js does, then idles the main thread. Returns what
	 * the prompt answers, the results the action sent at once, and the messages the page got after.
	 */
	public String exec(String aAction, Object... aArgs)
	{
		String call = new JSONArray(Arrays.asList(Integer.parseInt(_secret), "CordovaDigitalPenPlugin", aAction, "CordovaDigitalPenPlugin" + ++_callbackId)).toString();
		return messages(prompt(new JSONArray(Arrays.asList(aArgs)).toString(), "gap:" + call)) + idle();
	}

	/** Splits Cordova's batch of messages, each sent as its length, a space and itself, one a line. */
	private static String messages(String aBatch)
	{
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < aBatch.length(); )
		{
			int start = aBatch.indexOf(' ', i) + 1;
			i = start + Integer.parseInt(aBatch.substring(i, start - 1));
			lines.append(aBatch, start, i).append('\n');
		}
		return lines.toString();
	}

	private String prompt(String aMessage, String aDefault)
	{
		JsPromptResult result = new JsPromptResult(r -> { });
		shadowOf(_view).getWebChromeClient().onJsPrompt(_view, PAGE, aMessage, aDefault, result);
		return result.getStringResult();
	}

	/**
	 * Runs what waits on the main thread, then polls for the messages that wait for the page, as
	 * cordova.js does in its polling bridge mode. Returns them one a line.
	 */
	public String idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return messages(prompt("0", "gap_poll:" + _secret));
	}

	/**
	 * Idles the main thread until the service has recorded an event of this type since the last
	 * one awaited. Returns the messages that reached the page meanwhile.
	 */
	public String awaitEvent(Event.EventEnum aType) throws InterruptedException
	{
		return await(() ->
		{
			Vector<Event> events = service.getEvents();
			for (int i = _seenEvents; i < events.size(); i++)
			{
				if (events.get(i).getType() == aType)
				{
					_seenEvents = i + 1;
					return true;
				}
			}
			return false;
		});
	}

	/**
	 * Idles the main thread until the condition holds, for 10 s at most. Returns the messages that
	 * reached the page meanwhile.
	 */
	public String await(BooleanSupplier aCondition) throws InterruptedException
	{
		StringBuilder messages = new StringBuilder(idle());
		long end = System.currentTimeMillis() + 10000;
		while (!aCondition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("Timed out");
			}
			Thread.sleep(10);
			messages.append(idle());
		}
		return messages.append(idle()).toString();
	}

	// The phone's Bluetooth stack: each call sets the stack's state and broadcasts it, as a phone
	// does, and returns the messages that reached the page.

	public String bluetoothState(int aState)
	{
		shadowOf(adapter).setState(aState);
		return broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, aState));
	}

	public String found(BluetoothDevice aDevice)
	{
		return broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, aDevice));
	}

	public String discoveryFinished()
	{
		return broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	public String bondState(BluetoothDevice aDevice, int aState)
	{
		shadowOf(aDevice).setBondState(aState);
		return broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, aDevice).putExtra(BluetoothDevice.EXTRA_BOND_STATE, aState));
	}

	/** A device in range, with a name. */
	public static BluetoothDevice device(String aAddress, String aName)
	{
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(aAddress);
		shadowOf(device).setName(aName);
		return device;
	}

	private String broadcast(Intent aIntent)
	{
		app.sendBroadcast(aIntent);
		return idle();
	}
}
