package com.milador.live.driver.di;

/**
 * Singleton that hands out the objects of the creator it was initialised with.
 */
public class DependencyInjector {
	private static final DependencyInjector _instance = new DependencyInjector();
	private IObjectCreator _creator;

	private DependencyInjector() {
	}

	public static DependencyInjector instance() {
		return _instance;
	}

	public void initialise(IObjectCreator aCreator) {
		_creator = aCreator;
	}

	public IBluetoothAdapter getAdapter() {
		return _creator.getAdapter();
	}
}
