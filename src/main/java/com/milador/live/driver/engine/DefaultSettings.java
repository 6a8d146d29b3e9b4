package com.milador.live.driver.engine;

import com.milador.live.penaccess.client.ISettings;

/**
 * Settings used when the driver is started without any: APE pens, bonded pens only, no discovery.
 */
public class DefaultSettings implements ISettings {
	@Override
	public boolean enableDP201() {
		return false;
	}

	@Override
	public boolean autoDiscover() {
		return false;
	}

	@Override
	public boolean scanForNewPen() {
		return false;
	}
}
