package com.milador.live.driver.engine.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.milador.live.driver.di.DependencyInjector;
import com.milador.live.driver.di.IBluetoothAdapter;
import com.milador.live.penaccess.client.IPenAccessListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Accepts one pen connection at a time on its own thread and hands the streams to the protocol. It
 * loops until disconnect or Bluetooth is switched off, then waits for Bluetooth to come back on.
 */
public class BluetoothServer implements Runnable {
	private IPenAccessListener mListener;
	private Context mContext;
	private UUID _uid;
	private IBluetoothAdapter.IBluetoothServerSocket _server;
	InputStream mIStream;
	OutputStream mOStream;
	private boolean mClosed;
	private boolean mConnected;
	private boolean mBTDisabled;
	private Handler mHandler;
	private BroadcastReceiver mBTOnReceiver;
	private BroadcastReceiver mBTOffReceiver;
	private IProtocol _protocol;
	private String _serverName;

	public BluetoothServer(IPenAccessListener aListener,
							IProtocol aProtocol, 
				 			UUID aUID, 
				 			String aServer) {

		mListener = aListener;
		_protocol = aProtocol;
		_uid = aUID;
		_serverName = aServer;

		// Must be created on a thread with a Looper; the connect calls posted from btUpdateState
		// run on that thread.
		mHandler = new Handler();
	}

	public void setContext(Context aContext) {
		mContext = aContext;
	}

	public synchronized void connect() { 
		// Created once and reused, since connect runs again each time Bluetooth comes back on.
		if (mBTOffReceiver == null) {
			mBTOffReceiver = new BroadcastReceiver() {
				public void onReceive(Context aContext, Intent intent) {
					int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
					if (newState == BluetoothAdapter.STATE_OFF) {
						// Unregister ourselves to be sure to see only one 'off' signal
						aContext.unregisterReceiver(this);

				    	// Set first, so the loop exits once closing the server socket below ends the
				    	// blocking accept in run.
				    	mBTDisabled = true;
				    	try {
				    		_server.close();
				    	} catch (Exception e) { }
					}
				}
			};
		}

		IntentFilter btActions = new IntentFilter();
		btActions.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	    mContext.registerReceiver(mBTOffReceiver, btActions);

	    new Thread(this).start();
	}

	public synchronized void disconnect() {
		// Set first so the run loop stops instead of accepting again once closing the socket below
		// ends accept.
		mClosed = true;
		// If not already used, unregister any receiver.
	    try {
	    	mContext.unregisterReceiver(mBTOffReceiver);
	    } catch (Exception e) { }
	    try {
	    	mContext.unregisterReceiver(mBTOnReceiver);
	    } catch (Exception e) { }
		
		try {
			mOStream.close();
			mOStream = null;
		} catch (Exception e) { }
		try {
			mIStream.close();
			mIStream = null;
		} catch (Exception e) { }	
    	try {
    		_server.close();
    	} catch (Exception e) { }
    }

	public void run() {
		IBluetoothAdapter.IBluetoothSocket socket;

		try {
			_server = DependencyInjector.instance().getAdapter().listen(_uid, _serverName);
		} catch (Exception e) {
			// With no server socket there is nothing to accept on: the loop is skipped, and the
			// server waits for Bluetooth only if it is off.
			mListener.log("Unable to listen: " + e);
			_server = null;
			mBTDisabled = !DependencyInjector.instance().getAdapter().isEnabled();
		}

		// Each pass serves one client; fields are reset so the cleanup and the disconnect report
		// only see this pass.
		while (_server != null && !mClosed && !mBTDisabled) {
			socket = null;
			mIStream = null;
			mOStream = null;
			BluetoothDevice device = null;
			mConnected = false;

			// Wait for a client and hand its streams to the protocol
		    try {
		    	mListener.handleWaitingForConnect();
		    	mListener.log("Accepting bluetooth connections...");
		    	// This is a blocking call and will only return on a
		    	// successful connection or an exception
		    	socket = _server.accept();
		    	System.out.println("BluetoothServer _server.accept() accepted ");
		    	device = socket.getRemoteDevice();
		    	System.out.println("BluetoothServer _server.accept() accepted device: "+device.getName());
		    	mConnected = true;
		    	mListener.handleConnected(device);

		    	mListener.log("Accepted!!");

		    	mIStream = socket.getInputStream();
				mOStream = socket.getOutputStream();

		    	// The streams stay open only while init runs; as soon as it returns or throws, the
		    	// finally block closes them.
		    	_protocol.init(mListener, mIStream, mOStream);
			} catch (Exception e) {
				// Connection failed or was lost; the streams and socket are closed below
			} finally {
		    	// Synchronized with disconnect so both never close the same streams at once.
		    	synchronized (this) {
			    	try {
						mOStream.close();
						mOStream = null;
			    	} catch (Exception e) { }
			    	try {
						mIStream.close();
						mIStream = null;
			    	} catch (Exception e) { }
			    	try {
			    		socket.close();
			    	} catch (Exception e) { }
		    	}
			}

			// Report a disconnect only for a pass that got as far as handleConnected.
			if (mConnected) {
				mListener.handleDisconnected(device);
			}
		}

		// Bluetooth went off without disconnect being called: wait for it to return and restart.
		if (!mClosed && mBTDisabled) {
			btUpdateState();
		}
	}

	/**
	 * Restarts the server after Bluetooth was switched off, at once if it is already on again,
	 * otherwise when the 'on' broadcast arrives.
	 */
	private void btUpdateState()
	{
		if (mBTOnReceiver == null) {
			mBTOnReceiver = new BroadcastReceiver() {
				public void onReceive(Context aContext, Intent intent) {
					int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
					if (newState == BluetoothAdapter.STATE_ON) {
						// Unregister ourselves to be sure to see only one 'on' signal
						aContext.unregisterReceiver(this);
						mBTDisabled = false;
						mHandler.post(new Runnable() {
							public void run() {
								connect();
							}
						});
					}
				}
			};
		}

		IntentFilter btActions = new IntentFilter();
		btActions.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		if (DependencyInjector.instance().getAdapter().isEnabled()) {
			// BT is already back on; reconnect right away.
			mBTDisabled = false;
			mHandler.post(new Runnable() {
				public void run() {
					connect();
				}
			});
		} else {
			// Wait until the user turns BT on again.
			mContext.registerReceiver(mBTOnReceiver, btActions);
		}
	}
}
