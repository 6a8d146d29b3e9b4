/*
 * Runs one pen connection. init queues info and status requests, then runs the state machine on
 * the calling thread: a handshake state first, then each state returns the next, until one returns
 * null or throws. The states call back into this object, and the command at the head of the queue
 * decides whether a reply is read as stroke data for the listener or parsed as status, settings or
 * info JSON. The first info and status replies are kept so their pen id and encryption flag can be
 * stamped onto later data.
 */
package com.milador.live.driver.engine.protocol.ape;

import com.milador.live.driver.engine.protocol.IProtocol;
import com.milador.live.driver.engine.protocol.ape.sm.ApeStateBase;
import com.milador.live.driver.engine.protocol.ape.sm.StateHandshake;
import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.client.ISettings;
import com.milador.live.penaccess.client.PenInputStream;
import com.milador.live.penaccess.common.NotSupportedException;
import com.milador.live.penaccess.responseobjects.Info;
import com.milador.live.penaccess.responseobjects.Notification;
import com.milador.live.penaccess.responseobjects.Settings;
import com.milador.live.penaccess.responseobjects.Status;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;

public class ProtocolApe extends Commands implements IProtocol, IApeStateMachine {
	public interface ProtocolApeLog {
		void log(String aStr);
	}
	
	private IPenAccessListener _listener;
	private ISettings _settings;
	private ApeCommandQueue _commandQueue;
	/**
	 * Replaced at the start of every message, then filled by the size hint, data and end
	 * callbacks, so those callbacks need a message to have been started first.
	 */
	private PenData _curData;
	private Info _connectionInfo;
	private Status _connectionStatus;
	
	public ProtocolApe(ISettings aSettings) {
		_settings = aSettings;
	}

	/**
	 * Blocks for the life of the connection and swallows every exception from the states. The
	 * queue is stopped and set to null on the way out, so the enqueue methods below work only
	 * while init is running.
	 */
	public void init(IPenAccessListener aListener, InputStream aIStream, OutputStream aOStream)
	{
		_listener = aListener;
		
		_commandQueue = new ApeCommandQueue(aOStream);
		// The cache is cleared before the request is queued, so handleMessageEnd caches this info
		// reply instead of sending it to the listener; the status request below works the same
		// way.
		_connectionInfo = null;
		_commandQueue.addCommand(createGetInfoCmd());
		_connectionStatus = null;
		_commandQueue.addCommand(createGetStatusCmd());
		
		try {
			ApeStateBase curState = new StateHandshake();
			while (curState != null) {
				curState = curState.init(this, aIStream, aOStream);
			}
		}
		catch (Exception ex) {
		}
		finally {
			try {
				if (_commandQueue != null) {
					_commandQueue.stop();
				}
			}
			catch (Exception ex) {
			}
			_commandQueue = null;
		}
	}
	
	public void stop() {
		if (_commandQueue != null) {
			_commandQueue.stop();
		}
	}
	
	public void getSettings() throws IOException, NotSupportedException {
		_commandQueue.addCommand(createGetSettingsCmd());
	}
	
	public void getStatus() throws IOException, NotSupportedException {
		_commandQueue.addCommand(createGetStatusCmd());
	}
	
	public void getInfo() throws IOException, NotSupportedException {
		_commandQueue.addCommand(createGetInfoCmd());
	}
	
	/**
	 * Only the low 8 bits of the id are sent, so 258 goes out as {2}.
	 */
	public void sendCommand(int aCommandId) throws IOException, NotSupportedException {
		_commandQueue.addCommand(new byte[] {(byte)aCommandId});
	}
	
	public void log(String aStr) {
		_listener.log(aStr);
	}
	
	/**
	 * The command state calls this before it reads the next header, which marks the queue ready
	 * for its next command.
	 */
	public void handleWaitingForCommand() {
		_commandQueue.setReady();
	}
	
	/**
	 * A notification that fails to parse, or whose body is empty or null, is still delivered as an
	 * empty Notification, so the listener always gets one per notification.
	 */
	public synchronized void handleNotification(PenInputStream aStream) {
		byte[] jsonArr = aStream.toJSONArray();
		Gson gson = new Gson();
		InputStreamReader sr = new InputStreamReader(new ByteArrayInputStream(jsonArr));
		Notification not = null;
		try {
			not = gson.fromJson(sr, Notification.class);
			if (not == null) {
				not = new Notification();
			}
			_listener.handleNotification(not);
		}
		catch (Exception mfe) {
			not = new Notification();
			_listener.handleNotification(not);
		}
		finally {
			try {
				sr.close();
			}
			catch (Exception mfe) {
			}
		}
		
		// Runs after the listener has the notification. A data request or a memory threshold above
		// zero queues a get-data command, and its reply is then read as stroke data.
		if (not.shouldGetData() || not.getMemThresh() > 0) {
			_commandQueue.addCommand(createGetDataCmd());
		}
	}
	
	public byte[] getCurrentCommand() {
		return _commandQueue.getCurrentCmd();
	}
	
	/**
	 * The hint is ignored here, and no pen id or encryption flag is set on the new data.
	 */
	public void handleNewMessage(int aSizeHint) {
		_curData = new PenData();
		
		if (isRetrievingStrokes()) {
			_listener.handleData(_curData);
		}
	}
	
	/**
	 * Stroke data goes to the listener at the start of the message, before any package is added.
	 * The same object then gets each package and is marked complete at the end.
	 */
	public void handleNewMessage() {
		_curData = new PenData();
		
		if (_connectionInfo != null) {
			_curData.setPenId(_connectionInfo.getID());
		}
		
		if (_connectionStatus != null) {
			_curData.setEncrOn(_connectionStatus.getEncrOn());
		}
		
		if (isRetrievingStrokes()) {
			_listener.handleData(_curData);
		}
	}
	
	public void handleMessageSizeHint(int aSizeHint) {
		_curData.setSizeHint(aSizeHint);
	}
	
	public void handleMessageData(byte[] aData) {
		_curData.addPackage(aData);
	}
	
	/**
	 * Deletion is asked for only when the message was stroke data, ended without error and still
	 * has readable bytes; an empty stroke reply gives DoNothing.
	 */
	public EMessageResponse deleteData(Exception aException) {
		return (isRetrievingStrokes() && aException == null && _curData.getData().available() > 0) ? EMessageResponse.DeleteStrokes : EMessageResponse.DoNothing;
	}
	
	public EMessageResponse handleMessageEnd(Exception aException) {
		_curData.setComplete();
		
		try {
			if (!isRetrievingStrokes()) {
				// The kind of reply is found by matching the current queued command byte for byte,
				// and stroke data skips parsing. As with info, the first status reply is cached
				// and later ones are forwarded.
				if (match(_commandQueue.getCurrentCmd(), createGetStatusCmd())) {
					String output = new String(_curData.getData().toJSONArray(), "UTF-8");
					Gson gson = new Gson();
					JsonReader sr = new JsonReader(new StringReader(output));
					sr.setLenient(true);
					if (_connectionStatus == null) {
						_connectionStatus = gson.fromJson(sr, Status.class);
					}
					else {
						_listener.handleStatus(gson.fromJson(sr, Status.class));
					}
				}
				else if (match(_commandQueue.getCurrentCmd(), createGetSettingsCmd())) {
					String output = new String(_curData.getData().toJSONArray(), "UTF-8");
					Gson gson = new Gson();
					_listener.handleSettings(gson.fromJson(output, Settings.class));
				}
				else if (match(_commandQueue.getCurrentCmd(), createGetInfoCmd())) {
					String output = new String(_curData.getData().toJSONArray(), "UTF-8");
					Gson gson = new Gson();
					JsonReader sr = new JsonReader(new StringReader(output));
					sr.setLenient(true);
					if (_connectionInfo == null) {
						_connectionInfo = gson.fromJson(sr, Info.class);
					}
					else {
						_listener.handleInfo(gson.fromJson(sr, Info.class));
					}
				}
			}
		}
		catch (Exception ex)
		{
		}
		
		// Parse failures are dropped without telling the listener, and DoNothing is returned on
		// every path.
		return EMessageResponse.DoNothing;
	}
	
	public boolean isRetrievingStrokes() {
		return match(_commandQueue.getCurrentCmd(), createGetDataCmd());
	}
	
	/**
	 * Helpers<br>
	 */
	private boolean match(byte[] aLhs, byte[] aRhs) {
		boolean lRet = false;
		// Unlike Arrays.equals, a null on either side gives false, even when both are null. Arrays
		// of different length, such as {2} and {2, 0}, never match.
		if (aLhs != null && aRhs != null) {
			if (aLhs.length == aRhs.length) {
				lRet = true;
				for (int i = 0; (i < aLhs.length) && (i < aRhs.length); ++i) {
					if (aLhs[i] != aRhs[i]) {
						lRet = false;
						break;
					}
				}
			}
		}
		return lRet;
	}
}
