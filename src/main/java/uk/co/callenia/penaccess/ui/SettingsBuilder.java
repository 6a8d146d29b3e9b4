/*
 * Turns a pen Settings response into attribute rows for name, time, Bluetooth state and
 * discoverability, with the boolean flags rendered as words. Each row comes from
 * PenResponseBuilder.createItem.
 */
package uk.co.callenia.penaccess.ui;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;

import com.milador.live.penaccess.responseobjects.Settings;
import com.callenia.dataform.R;

import java.util.Vector;

public class SettingsBuilder extends PenResponseBuilder
{
	public static Vector<View> getViews(Settings aSettings, Activity aContext)
	{
		Vector<View> views = new Vector<View>();
		
		views.add(createItem(aContext,R.drawable.info,"Name",aSettings.getName()));
		// Day, month and year are separated by colons; HH is the hour in 24-hour form.
		views.add(createItem(aContext,R.drawable.time,"Time",DateFormat.format("dd:MM:yyyy HH:mm:ss", aSettings.getTime())));
		// The flags are shown as text rather than as true or false, for example "On" or "Off".
		views.add(createItem(aContext,R.drawable.bt,"Bluetooth State",aSettings.getBluetoothOn() ? "On" : "Off"));
		views.add(createItem(aContext,R.drawable.bt,"Discoverable State",aSettings.getDiscoverable() ? "Discoverable" : "Not Discoverable"));
		
		return views;
	}
}
