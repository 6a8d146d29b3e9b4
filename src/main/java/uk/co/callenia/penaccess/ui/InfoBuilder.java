/*
 * Turns a pen Info response into a list of attribute rows, each made by
 * PenResponseBuilder.createItem with an icon, a label and a value. The rows are ordered as
 * address, memory, name, serial and firmware.
 */
package uk.co.callenia.penaccess.ui;

import android.app.Activity;
import android.view.View;

import com.milador.live.penaccess.responseobjects.Info;
import com.callenia.dataform.R;

import java.util.Vector;

public class InfoBuilder extends PenResponseBuilder
{
	public static Vector<View> getViews(Info aInfo, Activity aContext)
	{
		// The Vector order is the order in which the caller receives the rows.
		Vector<View> views = new Vector<View>();
		
		views.add(createItem(aContext,R.drawable.bt,"Bluetooth Address",aInfo.getBluetoothAddress()));
		views.add(createItem(aContext,R.drawable.pen,"Total Memory",aInfo.getTotalMemory()));
		views.add(createItem(aContext,R.drawable.pen,"Pen Name",getPenName(aInfo)));
		views.add(createItem(aContext,R.drawable.info,"Pen Serial",aInfo.getPenSerial()));
		views.add(createItem(aContext,R.drawable.info,"Firmware Version",aInfo.getFirmwareVersion()));
		
		return views;
	}
	
	/**
	 * Gives the same name for every pen; aInfo is not read.
	 */
	private static String getPenName(Info aInfo)
	{
		return "Live Pen 2";
	}
}
