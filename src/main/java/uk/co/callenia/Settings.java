package uk.co.callenia;

import com.milador.live.penaccess.client.ISettings;

/**
 * The plug-in's settings for the pen SDK. Discovery runs only when ScanForPen asks for it.
 */
public class Settings implements ISettings
{
	private boolean _scanForNewPen;
	private boolean _enableDP201;

	public Settings(boolean aScanForNewPen, boolean aEnableDP201)
	{
		_scanForNewPen = aScanForNewPen;
		_enableDP201 = aEnableDP201;
	}

	public void setEnableDP201(boolean aEnableDP201)
	{
		_enableDP201 = aEnableDP201;
	}

	public void setScanForNewPen(boolean aScanForNewPen)
	{
		_scanForNewPen = aScanForNewPen;
	}

	@Override
	public boolean enableDP201()
	{
		return _enableDP201;
	}

	@Override
	public boolean autoDiscover()
	{
		return false;
	}

	@Override
	public boolean scanForNewPen()
	{
		return _scanForNewPen;
	}
}
