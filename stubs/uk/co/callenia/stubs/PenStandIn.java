// Stand-in for the digital pen, a device that cannot be had here: see the class comment and README.
package uk.co.callenia.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.milador.live.driver.engine.protocol.DataBuffer;
import com.milador.live.driver.engine.protocol.ape.Commands;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * STAND-IN for the digital pen, a device that can't be had here. It connects to the server the
 * phone listens on, the way Robolectric's Bluetooth stack delivers a connection, and speaks the
 * pen's side of APE or OBEX with the data its caller gives it.
 */
public class PenStandIn
{
	/** Body bytes sent in one APE DATA_PACKAGE. */
	private static final int PACKAGE_SIZE = 256;

	private final OutputStream _toPhone;
	private final DataInputStream _fromPhone;

	/**
	 * Connects as the device to the server socket the phone listened on last.
	 */
	public PenStandIn(BluetoothDevice aDevice)
	{
		ShadowBluetoothServerSocket server = Shadow.extract(Adapter.server);
		ShadowBluetoothSocket socket = Shadow.extract(server.deviceConnected(aDevice));
		_toPhone = socket.getInputStreamFeeder();
		_fromPhone = new DataInputStream(socket.getOutputStreamSink());
	}

	/**
	 * Ends the connection, as a pen that goes out of range. Returns what the phone sent that was
	 * not read yet, until it closed its side.
	 */
	public byte[] close() throws IOException
	{
		_toPhone.close();
		return _fromPhone.readAllBytes();
	}

	// APE

	/** Reads the phone's handshake and answers it with the given command, HANDSHAKE_END for a pen. */
	public void handshake(byte aAnswer) throws IOException
	{
		readFrame();
		send(aAnswer, new byte[0]);
	}

	/**
	 * Reads the phone's next START request and answers it with CONFIRM, the body's size, the body
	 * in DATA_PACKAGEs and END with the status. Returns the name of the object asked for.
	 */
	public String serve(byte[] aBody, int aStatus) throws IOException
	{
		String name = requestName(readFrame());
		send(Commands.CONFIRM, new byte[0]);
		send(Commands.DATA_SIZE_HINT, new DataBuffer().writeShort(aBody.length >> 16).writeShort(aBody.length).toArray());
		for (int i = 0; i < aBody.length; i += PACKAGE_SIZE)
		{
			send(Commands.DATA_PACKAGE, Arrays.copyOfRange(aBody, i, Math.min(aBody.length, i + PACKAGE_SIZE)));
			readFrame(); // DATA_CONFIRM
		}
		send(Commands.END, new byte[] {(byte)aStatus});
		return name;
	}

	/** Serves a JSON object, which the pen ends with a zero byte. */
	public String serveJson(String aJson) throws IOException
	{
		return serve((aJson + "\0").getBytes(StandardCharsets.UTF_8), Commands.STATUS_OK);
	}

	/** Sends a notification, a JSON object as serveJson sends it. */
	public void notify(String aJson) throws IOException
	{
		send(Commands.NOTIFICATION, (aJson + "\0").getBytes(StandardCharsets.UTF_8));
	}

	/** Reads the phone's delete request and confirms it. Returns the name of the object deleted. */
	public String confirmDelete() throws IOException
	{
		byte[] request = readFrame();
		if (request[0] != Commands.DELETE)
		{
			throw new IOException("Not a delete request");
		}
		send(Commands.END, new byte[] {(byte)Commands.STATUS_OK});
		return requestName(request);
	}

	private byte[] readFrame() throws IOException
	{
		_fromPhone.readUnsignedByte();
		byte[] payload = new byte[_fromPhone.readUnsignedShort()];
		_fromPhone.readFully(payload);
		return payload;
	}

	/** A START payload: the request type, the name and a zero byte. */
	private static String requestName(byte[] aPayload)
	{
		return new String(aPayload, 1, aPayload.length - 2, StandardCharsets.UTF_8);
	}

	private void send(byte aCommand, byte[] aPayload) throws IOException
	{
		_toPhone.write(new DataBuffer().write(aCommand).writeShort(aPayload.length).write(aPayload).toArray());
		_toPhone.flush();
	}

	// OBEX

	/**
	 * Pushes a file: CONNECT, PUT with its name and body, PUT-final with End-of-Body, DISCONNECT.
	 * Each response is read, and one that is not the expected code throws.
	 */
	public void push(String aName, byte[] aData) throws IOException
	{
		sendObex((byte)0x80, new byte[] {0x10, 0, (byte)0xFF, (byte)0xFF});
		expectObex((byte)0xA0);
		byte[] name = (aName + "\0").getBytes(StandardCharsets.UTF_16BE);
		sendObex((byte)0x02, new DataBuffer()
				.write((byte)0x01).writeShort(3 + name.length).write(name)
				.write((byte)0x48).writeShort(3 + aData.length).write(aData).toArray());
		expectObex((byte)0x90);
		sendObex((byte)0x82, new DataBuffer().write((byte)0x49).writeShort(3).toArray());
		expectObex((byte)0xA0);
		sendObex((byte)0x81, new byte[0]);
		expectObex((byte)0xA0);
	}

	/** An OBEX packet's length counts its opcode and the length itself. */
	private void sendObex(byte aOpCode, byte[] aHeaders) throws IOException
	{
		_toPhone.write(new DataBuffer().write(aOpCode).writeShort(3 + aHeaders.length).write(aHeaders).toArray());
		_toPhone.flush();
	}

	private void expectObex(byte aCode) throws IOException
	{
		byte code = _fromPhone.readByte();
		byte[] rest = new byte[_fromPhone.readUnsignedShort() - 3];
		_fromPhone.readFully(rest);
		if (code != aCode)
		{
			throw new IOException("OBEX response " + Integer.toHexString(code & 0xFF));
		}
	}

	// The phone's Bluetooth stack

	/**
	 * Robolectric's Bluetooth adapter, which also keeps the server socket, name and UUID the phone
	 * listened on last.
	 */
	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter
	{
		public static volatile BluetoothServerSocket server;
		public static volatile String name;
		public static volatile UUID uuid;

		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String aName, UUID aUuid) throws IOException
		{
			name = aName;
			uuid = aUuid;
			return server = super.listenUsingRfcommWithServiceRecord(aName, aUuid);
		}
	}

	/**
	 * Robolectric's server socket, whose close also ends an accept that waits, as a phone's does.
	 */
	@Implements(BluetoothServerSocket.class)
	public static class ServerSocket extends ShadowBluetoothServerSocket
	{
		private volatile Thread _acceptor;

		@Implementation
		protected BluetoothSocket accept(int aTimeout) throws IOException
		{
			_acceptor = Thread.currentThread();
			try
			{
				return super.accept(aTimeout);
			}
			finally
			{
				_acceptor = null;
			}
		}

		@Implementation
		protected void close() throws IOException
		{
			super.close();
			Thread acceptor = _acceptor;
			if (acceptor != null)
			{
				acceptor.interrupt();
			}
		}
	}
}
