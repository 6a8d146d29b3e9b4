/*
 * Base for the states of a state machine. init records the Android context, opens the shared
 * preference store once, and then hands control to the subclass's start; the subclass's stop
 * undoes it.
 */
package com.milador.live.driver.engine.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;

import com.milador.live.penaccess.client.IPenAccessListener;
import com.milador.live.penaccess.common.NotSupportedException;

import java.io.IOException;

public abstract class StateBase {
	/**
	 * Static, so every state instance shares one store, and only the first init creates it.
	 */
	private static SharedPreferences _prefs;
	private static final String CPenName = "PenName";
	private Context _context;
	
	public void init(Context aContext, IStateMachine aMachine, IPenAccessListener aListener) {
    	_context = aContext;
    	if (_prefs == null) {
    		_prefs = _context.getSharedPreferences("PenStorage", Context.MODE_PRIVATE);
    	}
    	// Called last, so a subclass can already use getContext inside start.
    	start(aMachine, aListener);
    }
    
    public abstract void start(IStateMachine aMachine, IPenAccessListener aListener);
    
    /**
     * Each request defaults to throwing IOException, so a state answers only the requests it
     * overrides.
     */
    public void getSettings() throws IOException, NotSupportedException {
    	throw new IOException();
    }
    
    public void getStatus() throws IOException, NotSupportedException {
    	throw new IOException();
    }
    
    public void getInfo() throws IOException, NotSupportedException {
    	throw new IOException();
    }
    
    public void sendCommand(int aCommandId) throws IOException, NotSupportedException {
    	throw new IOException(); 
    }
    
    public abstract void stop();
    
    public Context getContext() {
    	return _context;
    }

    /**
     * Unregisters a receiver of the state's; one that is not registered is ignored.
     */
    protected void unregister(BroadcastReceiver aReceiver) {
    	try {
    		_context.unregisterReceiver(aReceiver);
    	} catch (Exception e) { }
    }
}
