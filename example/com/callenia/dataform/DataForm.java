package com.callenia.dataform;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The host app's main activity, as a Cordova app has it: it loads the page that uses the plug-in.
 */
public class DataForm extends CordovaActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// No page ever finishes loading under Robolectric, so Cordova's load timer is switched off.
		preferences.set("LoadUrlTimeoutValue", 0);
		loadUrl("file:///android_asset/www/index.html");
	}
}
