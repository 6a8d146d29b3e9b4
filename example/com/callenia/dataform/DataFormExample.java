/*
 * Runs the plug-in end to end through a Host: each step makes the page's plug-in calls or the
 * phone's Bluetooth broadcasts in order, and prints the messages the page received. Steps that
 * start asynchronous work end with awaitEvent, which idles until the service records that event
 * and fails after 10 s. After bonding, a PenStandIn plays the pen's side of the session.
 */
package com.callenia.dataform;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.milador.live.driver.engine.protocol.ape.Commands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.callenia.penaccess.service.Event.EventEnum;
import uk.co.callenia.stubs.PenStandIn;

/**
 * The plug-in in its Cordova host: the page's calls in order, and each message the page receives.
 * Run with: mvn -B test -Dtest=DataFormExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class DataFormExample
{
	@Test
	public void run() throws Exception
	{
		Host host = new Host();

		step("Initialise", host.exec("Initialise"));
		step("Bluetooth switched on", host.bluetoothState(BluetoothAdapter.STATE_ON) + host.awaitEvent(EventEnum.EWaitingForConnect));

		step("SetPenModel LP2", host.exec("SetPenModel", "LP2"));
		step("SetPenEnabled true", host.exec("SetPenEnabled", true) + host.awaitEvent(EventEnum.EWaitingForConnect));
		System.out.println("    listening as " + PenStandIn.Adapter.name);

		step("ScanForPen", host.exec("ScanForPen"));
		BluetoothDevice penA = Host.device("00:11:22:33:44:55", "Pen A");
		BluetoothDevice penB = Host.device("66:77:88:99:AA:BB", "Pen B");
		host.found(penA);
		host.found(penB);
		step("two devices found", host.discoveryFinished());

		// Makes createBond on Pen B report success; StateBond calls fail() when the request is
		// refused.
		shadowOf(penB).setCreatedBond(true);
		// The bond broadcasts go to Pen B, the second device found, which PairPen 1 is expected to
		// pick.
		step("PairPen 1", host.exec("PairPen", 1) + host.bondState(penB, BluetoothDevice.BOND_BONDING));
		step("Pen B bonded", host.bondState(penB, BluetoothDevice.BOND_BONDED) + host.awaitEvent(EventEnum.EWaitingForConnect));
		System.out.println("    listening as " + PenStandIn.Adapter.name);

		PenStandIn pen = new PenStandIn(penB);
		pen.handshake(Commands.HANDSHAKE_END);
		pen.serveJson("{\"id\":1193046,\"btAddr\":112394521950,\"fwVersion\":\"1.0\"}");
		pen.serveJson("{\"battery\":80,\"encrOn\":false}");
		pen.notify("{\"getData\":true}");
		pen.serve("strokes".getBytes("UTF-8"), Commands.STATUS_OK);
		pen.confirmDelete();
		pen.close();
		// Closing the pen's side ends the session, so the step waits for EDisconnected.
		step("pen file received", host.awaitEvent(EventEnum.EDisconnected));
	}

	private static void step(String aStep, String aPage)
	{
		System.out.println("== " + aStep);
		// Indents each page message by three spaces; an empty result prints only the heading.
		System.out.print(aPage.isEmpty() ? "" : "   " + aPage.trim().replace("\n", "\n   ") + "\n");
	}
}
