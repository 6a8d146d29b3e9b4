/*
 * Robolectric tests of ConnectionDialog that call each driver event on the dialog. Each test
 * checks the AlertDialog it shows for icon, text, button visibility and the paired list, and a
 * Recorder proxy collects the calls the dialog makes on its listener. setUp captures that dialog
 * once, so later events are seen as the same view being shown, hidden or refilled. Device choice
 * runs through a real BluetoothDeviceList whose state machine is another Recorder.
 */
package uk.co.callenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.callenia.dataform.Host;
import com.callenia.dataform.R;
import com.milador.live.driver.engine.bluetooth.IStateMachine;
import com.milador.live.penaccess.client.BluetoothDeviceList;
import com.milador.live.penaccess.client.BluetoothPairedDeviceList;

import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionDialogTest
{
	private final Recorder _listener = new Recorder();
	private ConnectionDialog _dlg;
	private AlertDialog _view;
	private final BluetoothDevice _penA = Host.device("00:11:22:33:44:55", "Pen A");
	/**
	 * A null name and an empty one are both listed as Unknown in the choice dialog.
	 */
	private final BluetoothDevice _unnamed = Host.device("66:77:88:99:AA:BB", null);
	private final BluetoothDevice _emptyName = Host.device("66:77:88:99:AA:CC", "");

	@Before
	public void setUp()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		_dlg = new ConnectionDialog(activity, _listener.as(ConnectionDialog.IConnectionDialogListener.class));
		// The first event shows the dialog, so getLatestAlertDialog then returns it; before any
		// event it would return null.
		_dlg.handleEnablingBluetooth();
		_view = ShadowAlertDialog.getLatestAlertDialog();
	}

	private void assertShows(int aIcon, String aText, boolean aButtons)
	{
		assertTrue(_view.isShowing());
		// The icon is compared by the resource id the drawable was built from, as the Robolectric
		// shadow records it.
		assertEquals(aIcon, shadowOf(((ImageView)_view.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		assertEquals(aText, ((TextView)_view.findViewById(R.id.txt)).getText().toString());
		// Hidden buttons must be INVISIBLE, not GONE.
		int visibility = aButtons ? View.VISIBLE : View.INVISIBLE;
		assertEquals(visibility, _view.findViewById(R.id.forgetbtn).getVisibility());
		assertEquals(visibility, _view.findViewById(R.id.dp201btn).getVisibility());
	}

	private String[] paired()
	{
		ListView list = _view.findViewById(R.id.pairedList);
		String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++)
		{
			// The cast expects the adapter's items to be the display names as strings.
			names[i] = (String)list.getAdapter().getItem(i);
		}
		return names;
	}

	@Test
	public void eachEventShowsItsIconAndTextWithButtonsOnlyWhileWaiting()
	{
		assertShows(R.drawable.bt, "Enabling Bluetooth...", false);
		_dlg.handleDiscovery();
		assertShows(R.drawable.btdisc, "Discovering devices...", false);
		_dlg.handleDiscoverPaired();
		assertShows(R.drawable.btdisc, "Discovering Paired devices...", false);
		// A paired discovery that ended with no devices leaves the dialog unchanged; only true
		// moves it to waiting with both buttons.
		_dlg.handleDiscoverPairedEnded(false);
		assertShows(R.drawable.btdisc, "Discovering Paired devices...", false);
		_dlg.handleDiscoverPairedEnded(true);
		assertShows(R.drawable.btdisc, "Waiting for Pidget notification...", true);
		// A connection hides the dialog, and a disconnection shows it again with the getdata icon
		// rather than btdisc.
		_dlg.handleConnection();
		assertFalse(_view.isShowing());
		_dlg.handleDisconnection();
		assertShows(R.drawable.getdata, "Waiting for Pidget notification...", true);
	}

	@Test
	public void pairedDevicesFillTheListAndDiscoveryEndedDependsOnThem()
	{
		// With no paired devices yet, the ended discovery reports that no pens were found.
		_dlg.handleDiscoveryEnded(true);
		assertShows(R.drawable.getdata, "No pens found", true);

		_dlg.handlePairedDevices(new BluetoothPairedDeviceList(new Vector<BluetoothDevice>(Arrays.asList(_penA, _unnamed))));
		assertFalse(_view.isShowing());
		// The device with a null name is listed as Unknown.
		assertArrayEquals(new String[] {"Pen A", "Unknown"}, paired());
		_dlg.handleDiscoveryEnded(false);
		assertShows(R.drawable.getdata, "Waiting for Pidget notification...", true);
	}

	@Test
	public void pairedDevicesFromTheDriversThreadFillTheListOnTheUiThread() throws Exception
	{
		_dlg.handleWaitingForConnection();
		// Runs what handleWaitingForConnection posted to the main looper, advancing its clock by a
		// second, before the other thread starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AtomicReference<Throwable> error = new AtomicReference<Throwable>();
		Thread driver = new Thread(() ->
		{
			try
			{
				_dlg.handlePairedDevices(new BluetoothPairedDeviceList(new Vector<BluetoothDevice>(Arrays.asList(_penA))));
			}
			catch (Throwable e)
			{
				// A throw on the driver thread would otherwise end only that thread, so it is kept
				// and checked after join.
				error.set(e);
			}
		});
		driver.start();
		driver.join();
		// The list fills only once the main looper runs the work posted from the driver thread.
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(error.get());
		assertArrayEquals(new String[] {"Pen A"}, paired());
	}

	@Test
	public void failuresToastUntilTheDialogIsCancelled()
	{
		_dlg.handleFailure("No pen");
		assertEquals("No pen", ShadowToast.getTextOfLatestToast());
		assertFalse(_view.isShowing());

		_dlg.handleWaitingForConnection();
		// Cancelling delivers its listener call through the main looper, so the idle is needed
		// before shutdown is recorded.
		_view.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("shutdown", _listener.names.lastElement());
		_dlg.handleFailure("Later");
		_dlg.handleEnablingBluetooth();
		// After the cancel, neither a failure nor a new event shows anything: the count stays at
		// the first toast.
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(_view.isShowing());
	}

	@Test
	public void theButtonsSwitchToDP201AndAddAPen()
	{
		_dlg.handlePairedDevices(new BluetoothPairedDeviceList(new Vector<BluetoothDevice>(Arrays.asList(_penA))));
		_dlg.handleWaitingForConnection();
		_view.findViewById(R.id.dp201btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// switchToDP201 gets the toggle's new checked state, and the paired list is emptied.
		assertEquals(((ToggleButton)_view.findViewById(R.id.dp201btn)).isChecked(), _listener.arg("switchToDP201"));
		assertEquals(0, paired().length);

		_view.findViewById(R.id.forgetbtn).performClick();
		assertEquals("addPen", _listener.names.lastElement());
	}

	@Test
	public void theDeviceChosenIsBondedAndCancellingChoosesNone()
	{
		Recorder machine = new Recorder();
		// The Recorder takes chooseDevice's setDevice and moveToState calls so they can be read
		// back.
		BluetoothDeviceList list = new BluetoothDeviceList(machine.as(IStateMachine.class), new Vector<BluetoothDevice>(Arrays.asList(_penA, _unnamed, _emptyName)));
		_dlg.handleChooseDevice(list);
		ShadowAlertDialog choose = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new CharSequence[] {"Pen A", "Unknown", "Unknown"}, choose.getItems());

		// The third item is the device with an empty name; it is not bonded, so chooseDevice moves
		// to Bond rather than Unbond, and no noDeviceChosen is reported.
		choose.clickOnItem(2);
		assertEquals(_emptyName, machine.arg("setDevice"));
		assertEquals(IStateMachine.EState.Bond, machine.arg("moveToState"));
		assertShows(R.drawable.getdata, "Waiting for Pidget notification...", true);
		assertNull(_listener.arg("noDeviceChosen"));

		_dlg.handleChooseDevice(list);
		// Cancelling the choice dialog reports noDeviceChosen once the looper runs the cancel.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("noDeviceChosen", _listener.names.lastElement());
	}
}
