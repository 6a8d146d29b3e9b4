/*
 * Turns a pen Status response into attribute rows for battery, used memory, encryption and whether
 * the pen has a CA, with the flags rendered as words.
 */
package uk.co.callenia.penaccess.ui;

import android.app.Activity;
import android.view.View;

import com.milador.live.penaccess.responseobjects.Status;
import com.callenia.dataform.R;

import java.util.Vector;

public class StatusBuilder extends PenResponseBuilder
{
	public static Vector<View> getViews(Status aStatus, Activity aContext)
	{
		Vector<View> views = new Vector<View>();
		
		views.add(createItem(aContext,R.drawable.bat,"Battery",aStatus.getBattery()));
		// When the memory-full flag is set, "Memory Full" replaces the used-memory figure;
		// otherwise the number is shown in decimal.
		views.add(createItem(aContext,R.drawable.pen,"Used Memory",aStatus.getMemFull() ? "Memory Full" : "" + aStatus.getUsedMem()));
		views.add(createItem(aContext,R.drawable.pen,"Encryption",aStatus.getEncrOn() ? "On" : "Off"));
		views.add(createItem(aContext,R.drawable.pen,"Has CA",aStatus.getHasCA() ? "Yes" : "No"));
		
		return views;
	}
}
