/*
 * Runs pen sessions end to end against PenManagerService. The SDK starts with a Recorder as
 * listener, and a PenStandIn connects once the server waits, then plays the APE or OBEX side of
 * the exchange. Results are checked in the files under files/penfiles, in the service's event list
 * and in the recorded listener calls. Other tests drive single pieces directly: PenInputStream,
 * Queue, StatePut and StateDataPackage over in-memory streams, an adapter whose listen fails, and
 * the cap on stored events.
 */
package uk.co.callenia.penaccess.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.callenia.dataform.Host;
import com.milador.live.driver.di.DependencyInjector;
import com.milador.live.driver.di.IBluetoothAdapter;
import com.milador.live.driver.engine.protocol.DataBuffer;
import com.milador.live.driver.engine.protocol.ape.ApeException;
import com.milador.live.driver.engine.protocol.ape.Commands;
import com.milador.live.driver.engine.protocol.ape.IApeStateMachine;
import com.milador.live.driver.engine.protocol.ape.Queue;
import com.milador.live.driver.engine.protocol.ape.sm.StateCommand;
import com.milador.live.driver.engine.protocol.ape.sm.StateDataPackage;
import com.milador.live.driver.engine.protocol.obex.IObexStateMachine;
import com.milador.live.driver.engine.protocol.obex.ObexHeader;
import com.milador.live.driver.engine.protocol.obex.sm.StatePut;
import com.milador.live.driver.engine.protocol.obex.sm.StateReadOpCode;
import com.milador.live.penaccess.client.PenInputStream;
import com.milador.live.penaccess.common.NotSupportedException;
import com.milador.live.penaccess.responseobjects.Info;
import com.milador.live.penaccess.responseobjects.Settings;
import com.milador.live.penaccess.responseobjects.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.callenia.Recorder;
import uk.co.callenia.penaccess.service.Event.EventEnum;
import uk.co.callenia.stubs.PenStandIn;

@RunWith(RobolectricTestRunner.class)
public class PenSessionTest
{
	/**
	 * The asserts read id 1193046, which is 0x123456, as serial 000-000-123-456, and btAddr
	 * 112394521950, which is 0x1A2B3C4D5E, as address 00:1A:2B:3C:4D:5E.
	 */
	private static final String INFO = "{\"id\":1193046,\"btAddr\":112394521950,\"fwVersion\":\"1.2\"}";

	private Host _host;
	private BluetoothDevice _device;
	private final Recorder _listener = new Recorder();
	/** The service holds its listener weakly. */
	private PenManagerService.IServiceListener _held;

	@Before
	public void setUp()
	{
		_host = new Host();
		_device = Host.device("00:11:22:33:44:55", "Pen A");
		_host.bluetoothState(BluetoothAdapter.STATE_ON);
	}

	/** Starts the SDK as the plug-in does, and connects the pen once the server listens. */
	private PenStandIn connect(boolean aDP201) throws Exception
	{
		// Storing the proxy in the field keeps it reachable; otherwise the service's weak
		// reference could lose it, and its calls with it.
		_host.service.setListener(_held = _listener.as(PenManagerService.IServiceListener.class));
		// Settings(false, aDP201) does not scan for a new pen; aDP201 picks OBEX when true and APE
		// when false.
		_host.service.startSDK(new uk.co.callenia.Settings(false, aDP201));
		_host.awaitEvent(EventEnum.EWaitingForConnect);
		// The pen is made only once the server waits for a connection.
		return new PenStandIn(_device);
	}

	/** An APE pen that has shaken hands and answered the first info and status requests. */
	private PenStandIn ape(String aStatus) throws Exception
	{
		PenStandIn pen = connect(false);
		// After a handshake ending with HANDSHAKE_END the phone asks for info.json and then
		// status.json; serveJson answers each and returns the name asked for.
		pen.handshake(Commands.HANDSHAKE_END);
		assertEquals("info.json", pen.serveJson(INFO));
		assertEquals("status.json", pen.serveJson(aStatus));
		return pen;
	}

	private Object awaitCall(String aName) throws Exception
	{
		// Waits until the named call is recorded with a non-null first argument; a call whose
		// argument is null never ends the wait.
		_host.await(() -> _listener.arg(aName) != null);
		return _listener.arg(aName);
	}

	private File penFile(String aName)
	{
		// Pen files are written under files/penfiles in the service's files folder.
		return new File(_host.service.getFilesDir(), "files/penfiles/" + aName);
	}

	private List<EventEnum> eventsFrom(EventEnum aFirst)
	{
		List<EventEnum> types = new ArrayList<EventEnum>();
		for (Event event : _host.service.getEvents())
		{
			types.add(event.getType());
		}
		// Starts at the first event of type aFirst; if there is none, indexOf gives -1 and subList
		// throws.
		return types.subList(types.indexOf(aFirst), types.size());
	}

	private Event lastEvent(EventEnum aType)
	{
		List<Event> events = _host.service.getEvents();
		// Searches back from the newest event with no lower bound, so a missing type ends in an
		// index exception rather than null.
		for (int i = events.size() - 1; ; i--)
		{
			if (events.get(i).getType() == aType)
			{
				return events.get(i);
			}
		}
	}

	@Test
	public void apeStrokesAreWrittenReportedToThePageAndDeleted() throws Exception
	{
		_host.exec("Initialise");
		_host.awaitEvent(EventEnum.EWaitingForConnect);
		// The LP2 model with the pen enabled gives an APE session.
		_host.exec("SetPenModel", "LP2");
		_host.exec("SetPenEnabled", true);
		_host.awaitEvent(EventEnum.EWaitingForConnect);

		PenStandIn pen = new PenStandIn(_device);
		pen.handshake(Commands.HANDSHAKE_END);
		assertEquals("info.json", pen.serveJson(INFO));
		assertEquals("status.json", pen.serveJson("{\"encrOn\":false}"));
		pen.notify("{\"getData\":true}");
		// 600 bytes: 300 zeros then 300 sevens, so the file check covers both halves.
		byte[] strokes = new byte[600];
		Arrays.fill(strokes, 300, 600, (byte)7);
		// serve returns the file the phone asked for; STATUS_OK ends the transfer without error.
		assertEquals("strokes.stf2", pen.serve(strokes, Commands.STATUS_OK));
		assertEquals("strokes.stf2", pen.confirmDelete());
		assertEquals(0, pen.close().length);

		String page = _host.awaitEvent(EventEnum.EDisconnected);
		// The page names the file as six digits, an underscore, nine digits and .stf2, and that
		// name finds the file written.
		Matcher name = Pattern.compile("\"fileName\":\"(\\d{6}_\\d{9}\\.stf2)\"").matcher(page);
		assertTrue(page, name.find());
		assertArrayEquals(strokes, Files.readAllBytes(penFile(name.group(1)).toPath()));
		// From the connection on, the first five events come in this order.
		assertEquals(Arrays.asList(EventEnum.EConnected, EventEnum.ENotification, EventEnum.EPenToPhone, EventEnum.EPhoneToServer, EventEnum.EDisconnected),
				eventsFrom(EventEnum.EConnected).subList(0, 5));
		Event transfer = lastEvent(EventEnum.EPenToPhone);
		// The last transfer event reports 100 percent over all 600 bytes.
		assertEquals(100, transfer.getProgress());
		assertEquals(600, transfer.getBytes());
	}

	@Test
	public void aNullNotificationKeepsTheSessionGoing() throws Exception
	{
		PenStandIn pen = ape("{}");
		// A null notification is passed over: the session goes on and the next one, with getData,
		// still fetches strokes.
		pen.notify("null");
		pen.notify("{\"getData\":true}");

		assertEquals("strokes.stf2", pen.serve(new byte[] {1}, Commands.STATUS_OK));
	}

	@Test
	public void penDataReadsGiveOnlyTheBytesLeft()
	{
		PenInputStream data = new PenInputStream();
		data.addPackage(new byte[] {1, 2});
		data.addPackage(new byte[] {3});
		// Reads run across package boundaries: after one byte, 2 and 3 remain, and toArray gives
		// just those.
		assertEquals(1, data.read());
		assertEquals(2, data.available());
		assertArrayEquals(new byte[] {2, 3}, data.toArray());

		// reset goes back to the first byte. The read asks for 4 bytes at offset 1 and gets only
		// the 3 there are, so buffer[0] and buffer[4] stay zero, and the next read returns -1.
		data.reset();
		byte[] buffer = new byte[5];
		assertEquals(3, data.read(buffer, 1, 4));
		assertArrayEquals(new byte[] {0, 1, 2, 3, 0}, buffer);
		assertEquals(-1, data.read(buffer, 0, 1));
	}

	@Test
	public void aQueueWaitsThroughAnInterruptAndKeepsIt() throws Exception
	{
		Queue<String> queue = new Queue<String>();
		AtomicReference<Object> got = new AtomicReference<Object>();
		Thread consumer = new Thread(() ->
		{
			try
			{
				// The result joins the item taken with whether the interrupt flag is still set; a
				// RuntimeException from getNext is kept instead.
				got.set(queue.getNext() + Thread.currentThread().isInterrupted());
			}
			catch (RuntimeException e)
			{
				got.set(e);
			}
		});
		consumer.start();
		// The interrupt comes only once the consumer is parked inside getNext.
		_host.await(() -> consumer.getState() == Thread.State.WAITING);
		consumer.interrupt();
		// Lets the interrupt reach the waiting consumer before anything is queued.
		Thread.sleep(100);
		queue.add("pen");
		consumer.join(10000);

		// pentrue: getNext waited through the interrupt, returned the item and left the interrupt
		// flag set.
		assertEquals("pentrue", got.get());
	}

	@Test
	public void aServerThatCannotListenDoesNotWaitForAPen() throws Exception
	{
		IBluetoothAdapter adapter = DependencyInjector.instance().getAdapter();
		AtomicBoolean listened = new AtomicBoolean();
		// Wraps the current adapter so that listen throws, while every other call goes to the
		// original.
		DependencyInjector.instance().initialise(() -> (IBluetoothAdapter)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IBluetoothAdapter.class}, (proxy, method, args) ->
		{
			if (method.getName().equals("listen"))
			{
				listened.set(true);
				throw new IOException("Service record not registered");
			}
			return method.invoke(adapter, args);
		}));
		_host.service.startSDK(new uk.co.callenia.Settings(false, false));
		_host.await(listened::get);
		// Leaves time for any further event to be added before the check.
		Thread.sleep(100);

		// The list ends with the paired discovery, so no EWaitingForConnect followed the failed
		// listen.
		assertEquals(EventEnum.EDiscoverPairedEnded, _host.service.getEvents().lastElement().getType());
	}

	@Test
	public void aMemoryThresholdFetchesStrokesAndEncryptionNamesThemEnc() throws Exception
	{
		PenStandIn pen = ape("{\"encrOn\":true}");
		// A memory threshold fetches strokes without getData.
		pen.notify("{\"memThresh\":80}");
		pen.serve(new byte[] {1, 2, 3}, Commands.STATUS_OK);
		pen.confirmDelete();

		String name = (String)awaitCall("handlePenFileReceived");
		// With encryption on in the status, the file name ends .stf2.enc; the bytes are stored as
		// received.
		assertTrue(name, name.endsWith(".stf2.enc"));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(penFile(name).toPath()));
	}

	@Test
	public void apeQueriesReachTheListener() throws Exception
	{
		PenStandIn pen = ape("{\"battery\":90}");

		// Each query sends a request that the pen answers through serveJson, and the reply reaches
		// the listener as a parsed object.
		_host.service.requestInfo();
		assertEquals("info.json", pen.serveJson(INFO));
		Info info = (Info)awaitCall("handleInfo");
		assertEquals("00:1A:2B:3C:4D:5E", info.getBluetoothAddress());
		assertEquals("000-000-123-456", info.getPenSerial());
		assertEquals("1.2", info.getFirmwareVersion());

		_host.service.requestStatus();
		pen.serveJson("{\"battery\":40,\"memFull\":true}");
		Status status = (Status)awaitCall("handleStatus");
		assertEquals(40, status.getBattery());
		assertTrue(status.getMemFull());

		_host.service.requestSettings();
		assertEquals("settings.json", pen.serveJson("{\"name\":\"My pen\",\"btOn\":true}"));
		Settings settings = (Settings)awaitCall("handleSettings");
		assertEquals("My pen", settings.getName());
		assertTrue(settings.getBluetoothOn());
	}

	@Test
	public void obexFilesAreWrittenUnderTheirNamesAndQueriesAreNotSupported() throws Exception
	{
		PenStandIn pen = connect(true);
		pen.push("Note1.pgc", new byte[] {5, 6, 7});

		assertEquals("Note1.pgc", _listener.arg("handlePenFileReceived"));
		assertArrayEquals(new byte[] {5, 6, 7}, Files.readAllBytes(penFile("Note1.pgc").toPath()));
		// Note1.pgc is recorded as not encrypted; Note2.PGC2, pushed after reconnecting, is
		// recorded as encrypted.
		assertFalse(lastEvent(EventEnum.EPenToPhone).getEncryptionOn());
		// Over OBEX each of the three queries must throw NotSupportedException; a normal return
		// reaches fail().
		for (Callable<?> query : Arrays.<Callable<?>>asList(
				() -> { _host.service.requestInfo(); return null; },
				() -> { _host.service.requestStatus(); return null; },
				() -> { _host.service.requestSettings(); return null; }))
		{
			try
			{
				query.call();
				fail();
			}
			catch (NotSupportedException expected)
			{
			}
		}

		// The server waits again after the first push, so a new connection can push the second
		// file.
		_host.awaitEvent(EventEnum.EWaitingForConnect);
		new PenStandIn(_device).push("Note2.PGC2", new byte[] {8});
		assertTrue(lastEvent(EventEnum.EPenToPhone).getEncryptionOn());
	}

	@Test
	public void anObexPutSkipsTheHeadersItDoesNotUse() throws Exception
	{
		// The name ends with a zero character, which StatePut drops.
		byte[] name = "A.pgc\0".getBytes("UTF-16BE");
		// Five headers in order: a four-byte value, the name, a header of length 6 holding three
		// ASCII bytes, a one-byte value, and a header of length 6 holding body bytes 1, 2, 3. Each
		// 6 counts the id and length, leaving 6 - 3 = 3 value bytes.
		byte[] headers = new DataBuffer()
				.write((byte)0xC3).writeShort(0).writeShort(3)
				.write((byte)0x01).writeShort(3 + name.length).write(name)
				.write((byte)0x42).writeShort(6).write("x/y".getBytes("US-ASCII"))
				.write((byte)0x97).write((byte)1)
				.write((byte)0x48).writeShort(6).write(new byte[] {1, 2, 3}).toArray();
		Recorder machine = new Recorder();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();

		// The packet length given is 3 plus the headers, and the state's next state is
		// StateReadOpCode.
		assertTrue(new StatePut(new ObexHeader((byte)0x02, 3 + headers.length)).init(machine.as(IObexStateMachine.class), new ByteArrayInputStream(headers), sent) instanceof StateReadOpCode);
		// Only the name and body reach the machine, in that order; the other three headers are
		// skipped.
		assertEquals(Arrays.asList("handleMessageName", "handleMessageData"), machine.names);
		assertEquals("A.pgc", machine.arg("handleMessageName"));
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[])machine.arg("handleMessageData"));
		// The reply is one response byte followed by the length 3 as a big-endian short.
		assertArrayEquals(new byte[] {(byte)0x90, 0, 3}, sent.toByteArray());
	}

	@Test
	public void anObexNameOutsideThePenFolderIsRefused() throws Exception
	{
		connect(true).push("../Note1.pgc", new byte[] {5});

		// The name with .. would land in files/, and it must be neither written there nor reported
		// as received.
		assertFalse(new File(_host.service.getFilesDir(), "files/Note1.pgc").exists());
		assertNull(_listener.arg("handlePenFileReceived"));
	}

	@Test
	public void anApeEndWithAnErrorStatusDeletesNothing() throws Exception
	{
		Recorder machine = new Recorder();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// An END command with length 1 whose single byte is the memory-full status.
		byte[] end = {Commands.END, 0, 1, Commands.STATUS_MEMORY_FULL};
		// The state passes an ApeException carrying the status to handleMessageEnd and goes on to
		// StateCommand.
		assertTrue(new StateDataPackage().init(machine.as(IApeStateMachine.class), new ByteArrayInputStream(end), sent) instanceof StateCommand);
		assertTrue(machine.arg("handleMessageEnd") instanceof ApeException);
		assertEquals("Pen status 5", machine.arg("handleMessageEnd").toString());

		// Through the protocol: the pen is not asked to delete its strokes.
		PenStandIn pen = ape("{}");
		pen.notify("{\"getData\":true}");
		pen.serve(new byte[] {1}, Commands.STATUS_MEMORY_FULL);
		// close returning nothing is taken as the phone sending no delete request.
		assertEquals(0, pen.close().length);
	}

	@Test
	public void aFailedHandshakeEndsTheSessionAndTheServerAcceptsAgain() throws Exception
	{
		// Ending the handshake with CONFIRM instead of HANDSHAKE_END fails it.
		connect(false).handshake(Commands.CONFIRM);

		_host.awaitEvent(EventEnum.EDisconnected);
		// After the disconnect, the server waits for a pen again.
		_host.awaitEvent(EventEnum.EWaitingForConnect);
	}

	@Test
	public void anEmptyTransferWritesNoFile() throws Exception
	{
		PenStandIn pen = ape("{}");
		pen.notify("{\"getData\":true}");
		pen.serve(new byte[0], Commands.STATUS_OK);
		assertEquals(0, pen.close().length);

		_host.awaitEvent(EventEnum.EDisconnected);
		// No file is sent on to the server.
		assertFalse(eventsFrom(EventEnum.EConnected).contains(EventEnum.EPhoneToServer));
		// penFile("") is the penfiles folder itself, which is not even created.
		assertFalse(penFile("").exists());
	}

	@Test
	public void theHundredAndFirstEventDropsTheOldest()
	{
		_host.service.handleDiscoveryStarted();
		// 100 waiting events after the discovery event make 101 in all.
		for (int i = 0; i < 100; i++)
		{
			_host.service.handleWaitingForConnect();
		}

		assertEquals(100, _host.service.getEvents().size());
		// The list stays at 100, and the oldest entry, the discovery event, is gone.
		assertEquals(EventEnum.EWaitingForConnect, _host.service.getEvents().get(0).getType());
	}
}
