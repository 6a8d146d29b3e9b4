/*
 * Shows a list dialog of Bluetooth devices and reports the user's choice through a listener. Names
 * are taken from the device list in order, so a tapped row maps back to the same Vector entry, and
 * cancelling calls the listener's cancel method. The dialog is built on the caller's thread and
 * shown on the UI thread.
 */
package uk.co.callenia.penaccess.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;

import com.milador.live.penaccess.client.BluetoothDeviceList;

import java.util.Vector;

public class ChooseDeviceDialog
{
	public static interface IChooseDeviceDialogListener
	{
		public void handleChosen(BluetoothDevice aDevice);
		public void handleCancelled();
	};

	/**
	 * Each show call sets this, and the click and cancel callbacks read it, so a later show on the
	 * same instance also redirects callbacks from an earlier dialog that is still open.
	 */
	private IChooseDeviceDialogListener _listener;

	public void show(final Activity aActivity, BluetoothDeviceList aList, IChooseDeviceDialogListener aListener)
	{
		_listener = aListener;
		AlertDialog.Builder builder = new AlertDialog.Builder(aActivity);
		builder.setTitle("Choose Pen Device");		

		final Vector<BluetoothDevice> devices = aList.getDevices();

		String[] names = new String[devices.size()];		
		for(int i = 0; i < devices.size(); i++)
		{
			BluetoothDevice cur = devices.elementAt(i);
			// A null or empty name shows as "Unknown", so names keeps exactly one entry per device
			// and the indexes stay aligned.
			names[i] = (cur.getName() == null || cur.getName().length() == 0)? "Unknown" : cur.getName();
		}
		
		builder.setItems(names, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface aDialog, int aValue) 
			{
				// aValue is the row's position in names, which equals its index in devices because
				// both are filled in the same order; tapping the third row gives 2 and
				// elementAt(2).
				_listener.handleChosen(devices.elementAt(aValue));
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface aDialog) 
			{
				_listener.handleCancelled();				
			}			
		});
		
		final Dialog dlg = builder.create();
		aActivity.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run() 
					{
						dlg.show();
					}
				}
				);
	}
}
