/*
 * Starts the pen manager service whenever this receiver is handed a broadcast, whatever the
 * intent's action is.
 */
package uk.co.callenia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.callenia.penaccess.service.PenManagerService;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
		Intent i = new Intent(context, PenManagerService.class);
		context.startService(i);
	}
}
