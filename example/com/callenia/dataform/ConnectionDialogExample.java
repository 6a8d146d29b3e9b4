/*
 * Drives a ConnectionDialog under Robolectric through one sequence of its handler calls and
 * prints, after each call, what the dialog window shows. The listener handed to the dialog only
 * prints each callback, so the output shows which step triggers which callback. The AlertDialog
 * captured after the first call is read again after every later call. print takes that window's
 * message text, whether forgetbtn is visible and the items of its paired list. A separate choice
 * dialog is read from the newest AlertDialog.
 */
package com.callenia.dataform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.milador.live.penaccess.client.BluetoothDeviceList;
import com.milador.live.penaccess.client.BluetoothPairedDeviceList;
import com.milador.live.penaccess.client.PenManager;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.callenia.ConnectionDialog;

/**
 * The connection dialog fed a sequence of the SDK's events, printing what it shows after each.
 * Run with: mvn -B test -Dtest=ConnectionDialogExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionDialogExample
{
	@Test
	public void run()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConnectionDialog dlg = new ConnectionDialog(activity, new ConnectionDialog.IConnectionDialogListener()
		{
			public void addPen() { System.out.println("   listener: addPen"); }
			public void switchToDP201(boolean aEnable) { System.out.println("   listener: switchToDP201 " + aEnable); }
			public void noDeviceChosen() { System.out.println("   listener: noDeviceChosen"); }
			public void shutdown() { System.out.println("   listener: shutdown"); }
		});
		BluetoothDevice penA = Host.device("00:11:22:33:44:55", "Pen A");
		// A device whose name is null, to show how the paired list renders it.
		BluetoothDevice unnamed = Host.device("66:77:88:99:AA:BB", null);

		dlg.handleEnablingBluetooth();
		// The window opened by the first call; every later print reads this same window, so the
		// output shows changes to it rather than to any newer dialog.
		AlertDialog view = ShadowAlertDialog.getLatestAlertDialog();
		print("enabling Bluetooth", view);
		dlg.handleDiscoverPaired();
		print("discovering paired devices", view);
		dlg.handlePairedDevices(new BluetoothPairedDeviceList(new Vector<BluetoothDevice>(Arrays.asList(penA, unnamed))));
		print("paired devices Pen A and an unnamed one", view);
		dlg.handleWaitingForConnection();
		print("waiting for connection", view);

		// This list puts the unnamed device first, the reverse of the paired list's order.
		dlg.handleChooseDevice(new BluetoothDeviceList(new PenManager(), new Vector<BluetoothDevice>(Arrays.asList(unnamed, penA))));
		System.out.println("== a device list to choose from");
		// The choice shows as the newest AlertDialog, whose items are printed here; print then
		// gets an empty event so it adds no second heading.
		System.out.println("   choose dialog: " + Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		print("", view);

		dlg.handleFailure("Unable to bond with Pen A");
		print("a failure", view);
		System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static void print(String aEvent, AlertDialog aDlg)
	{
		// An empty event name skips the heading line.
		if (!aEvent.isEmpty())
		{
			System.out.println("== " + aEvent);
		}
		ListView paired = aDlg.findViewById(R.id.pairedList);
		Vector<Object> names = new Vector<Object>();
		for (int i = 0; i < paired.getAdapter().getCount(); i++)
		{
			names.add(paired.getAdapter().getItem(i));
		}
		// Only forgetbtn's visibility is checked, and it alone decides whether the line reports
		// the Add Pen and DP-201 buttons.
		System.out.println("   " + (aDlg.isShowing() ? "shown" : "hidden") + ": \"" + ((TextView)aDlg.findViewById(R.id.txt)).getText() + "\""
				+ (aDlg.findViewById(R.id.forgetbtn).getVisibility() == View.VISIBLE ? ", buttons Add Pen and DP-201" : ", no buttons")
				+ ", paired list " + names);
	}
}
