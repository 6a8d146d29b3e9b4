package com.milador.live.driver.di;

/**
 * Creates the objects that DependencyInjector hands out.
 */
public interface IObjectCreator {
	IBluetoothAdapter getAdapter();
}
