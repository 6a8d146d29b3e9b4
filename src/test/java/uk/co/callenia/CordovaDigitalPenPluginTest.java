/*
 * Drives the Cordova plug-in through Host. exec runs a plug-in action and returns the script the
 * page got, while bluetoothState, found, discoveryFinished and bondState feed in Bluetooth
 * changes. awaitEvent waits for a service event, so steps that restart the SDK are followed by a
 * wait for EWaitingForConnect before the next check. The tests cover the server's name and UUID
 * per protocol, scanning, pairing, bonding failure, start on boot and listening again after
 * Bluetooth goes off.
 */
package uk.co.callenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.callenia.dataform.Host;
import com.milador.live.penaccess.common.NotSupportedException;

import java.io.IOException;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.callenia.penaccess.service.Event.EventEnum;
import uk.co.callenia.penaccess.service.PenManagerService;
import uk.co.callenia.stubs.PenStandIn;

@RunWith(RobolectricTestRunner.class)
public class CordovaDigitalPenPluginTest
{
	private Host _host;
	private BluetoothDevice _penA;
	private BluetoothDevice _penB;

	@Before
	public void setUp()
	{
		_host = new Host();
		_penA = Host.device("00:11:22:33:44:55", "Pen A");
		_penB = Host.device("66:77:88:99:AA:BB", "Pen B");
	}

	/** Initialises with Bluetooth off. Returns the scripts the page got until the server listens. */
	private String initialise() throws Exception
	{
		// The three scripts are joined in the order the page received them, so a regex on the
		// result can check event order.
		return _host.exec("Initialise") + _host.bluetoothState(BluetoothAdapter.STATE_ON) + _host.awaitEvent(EventEnum.EWaitingForConnect);
	}

	private String scan(BluetoothDevice... aFound)
	{
		_host.exec("ScanForPen");
		for (BluetoothDevice device : aFound)
		{
			// Each found device is fed in as given, duplicates included; the script returned is
			// the one sent when discovery finishes.
			_host.found(device);
		}
		return _host.discoveryFinished();
	}

	@Test
	public void initialiseSendsTheServiceEventsToThePage() throws Exception
	{
		String page = initialise();

		// (?s) lets .* cross line breaks, and the quote after EDiscoverPaired keeps it from
		// matching inside EDiscoverPairedEnded, so the four events are checked in this order.
		assertTrue(page, page.matches("(?s).*EEnablingBluetooth.*EDiscoverPaired\".*EDiscoverPairedEnded.*EWaitingForConnect.*"));
		// With no model set, the server listens under the OBEX name and UUID.
		assertEquals("MILADOR OBEX", PenStandIn.Adapter.name);
		assertEquals(UUID.fromString("10203040-5060-7080-90a1-b1c1d1d1e100"), PenStandIn.Adapter.uuid);
	}

	@Test
	public void setPenModelPicksTheProtocolOfAnEnabledPen() throws Exception
	{
		initialise();
		_host.exec("SetPenEnabled", true);
		_host.awaitEvent(EventEnum.EWaitingForConnect);

		// The LP2 model switches the enabled pen to APE and restarts the server under the APE name
		// and UUID; SetPenModel with no model goes back to OBEX.
		_host.exec("SetPenModel", "LP2");
		_host.awaitEvent(EventEnum.EWaitingForConnect);
		assertEquals("MILADOR APE", PenStandIn.Adapter.name);
		assertEquals(UUID.fromString("27A385DF-EE3A-437B-8E3D-D5A9A64FC918"), PenStandIn.Adapter.uuid);

		_host.exec("SetPenModel");
		_host.awaitEvent(EventEnum.EWaitingForConnect);
		assertEquals("MILADOR OBEX", PenStandIn.Adapter.name);
	}

	@Test
	public void setPenEnabledRestartsWithoutScanningOrStops() throws Exception
	{
		initialise();
		scan();
		String page = _host.exec("SetPenEnabled", true) + _host.awaitEvent(EventEnum.EWaitingForConnect);
		// The restart lists paired devices again but starts no discovery, even though a scan ran
		// before.
		assertTrue(page, page.contains("EDiscoverPaired") && !page.contains("EDiscovering"));

		_host.exec("SetPenEnabled", false);
		try
		{
			_host.service.requestInfo();
			fail();
		}
		catch (IOException expected)
		{
			// The SDK is back at its start state, which reaches no pen.
		}
	}

	@Test
	public void scanForPenSendsEachDeviceFoundOnce() throws Exception
	{
		initialise();
		// Pen A is reported twice but listed once; indexes follow the order in which devices were
		// first found.
		String page = scan(_penA, _penA, _penB);

		assertTrue(page, page.contains("S01 CordovaDigitalPenPlugin2 {\"devices\":[{\"index\":0,\"deviceName\":\"Pen A\",\"deviceAddress\":\"00:11:22:33:44:55\"},"
				+ "{\"index\":1,\"deviceName\":\"Pen B\",\"deviceAddress\":\"66:77:88:99:AA:BB\"}]}\n"));
	}

	@Test
	public void scanForPenWithNoneFoundAnswersOkAndListens() throws Exception
	{
		initialise();
		String page = scan() + _host.awaitEvent(EventEnum.EWaitingForConnect);

		// With nothing found the action still answers sOK, and the server goes back to listening.
		assertTrue(page, page.contains("S01 CordovaDigitalPenPlugin2 sOK"));
	}

	@Test
	public void pairPenUnbondsABondedPenThenBondsItAndListens() throws Exception
	{
		initialise();
		// Pen B starts bonded, so choosing it unbonds it first; its shadow grants createBond.
		shadowOf(_penB).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(_penB).setCreatedBond(true);
		scan(_penA, _penB);

		// Index 1 is Pen B, the second device found.
		assertTrue(_host.exec("PairPen", 1).contains("sOK"));
		// removeBond took the stack's bond; the new bond is granted again.
		assertFalse(_penB.createBond());
		shadowOf(_penB).setCreatedBond(true);
		// The changes to unbonded and then bonded let the machine finish bonding and listen.
		_host.bondState(_penB, BluetoothDevice.BOND_NONE);
		_host.bondState(_penB, BluetoothDevice.BOND_BONDED);
		_host.awaitEvent(EventEnum.EWaitingForConnect);

		// The chosen pen is bonded, so a restart goes straight to the server.
		String page = _host.exec("SetPenEnabled", true) + _host.awaitEvent(EventEnum.EWaitingForConnect);
		assertFalse(page, page.contains("EDiscoverPaired"));
	}

	@Test
	public void pairPenWithoutAScanAnswersAnErrorOnly() throws Exception
	{
		initialise();
		int events = _host.service.getEvents().size();

		// Without a scan there is no list to index, so the action answers the error and adds no
		// service event.
		assertTrue(_host.exec("PairPen", 0).contains("No pens scanned"));
		assertEquals(events, _host.service.getEvents().size());
	}

	@Test
	public void aPenThatRefusesToBondIsAFailure() throws Exception
	{
		initialise();
		scan(_penA);
		Recorder listener = new Recorder();
		// The Recorder replaces the service's listener so the failure message can be read.
		_host.service.setListener(listener.as(PenManagerService.IServiceListener.class));

		// Pen A's shadow was never set to grant a bond, so createBond fails and the failure names
		// the pen.
		_host.exec("PairPen", 0);
		assertEquals("Unable to bond with Pen A", listener.arg("handleFailure"));
	}

	@Test
	public void anUnknownActionIsInvalid()
	{
		assertTrue(_host.exec("Calibrate").contains("Invalid action"));
	}

	@Test
	public void bootStartsTheService()
	{
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// The manifest must declare BootReceiver for the boot broadcast; the first matching
		// receiver is the one checked.
		ResolveInfo receiver = _host.app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0);
		assertEquals(BootReceiver.class.getName(), receiver.activityInfo.name);

		new BootReceiver().onReceive(_host.app, boot);

		// onReceive starts PenManagerService, seen as the next service the application started.
		assertEquals(PenManagerService.class.getName(), shadowOf(_host.app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void theServerListensAgainWhenBluetoothComesBackOn() throws Exception
	{
		initialise();
		_host.bluetoothState(BluetoothAdapter.STATE_OFF);
		// The server's accept has ended, and it waits for Bluetooth to come on.
		_host.await(() -> !shadowOf(_host.app).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty());

		// Turning Bluetooth on again brings the server back to waiting for a pen.
		_host.bluetoothState(BluetoothAdapter.STATE_ON);
		_host.awaitEvent(EventEnum.EWaitingForConnect);
	}
}
