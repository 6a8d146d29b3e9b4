/*
 * Shows a progress dialog, anchored at the bottom of the screen, that follows a pen connection
 * through its stages. A caller reports each stage through the handle methods, and most of them
 * route through showDlg. showDlg sets the icon, the text and the visibility of the two buttons,
 * then shows the dialog if it is hidden. Screen updates go through runOnUiThread. The user's
 * choices reach the IConnectionDialogListener through the Handler made in the constructor. After
 * close(), no stage shows the dialog again and failures raise no toast, but dismissing still
 * happens.
 */
package uk.co.callenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.milador.live.penaccess.client.BluetoothDeviceList;
import com.milador.live.penaccess.client.BluetoothPairedDeviceList;
import com.callenia.dataform.R;

import java.util.Vector;

import uk.co.callenia.penaccess.ui.AboutDialog;
import uk.co.callenia.penaccess.ui.ChooseDeviceDialog;

public class ConnectionDialog
{
	private AlertDialog _dlg;
	private Activity _activity;
	private IConnectionDialogListener _listener;
	private ImageView _icon;
	private TextView	_txt;
	private Button _button;
	private ToggleButton _enableDP201btn;
	private ImageButton _about;
	/**
	 * Set only by close() and never cleared. Once true, showDlg does nothing and handleFailure
	 * shows no toast.
	 */
	private boolean _closed;
	/**
	 * Becomes true when a paired-device list with at least one device arrives, and is never reset.
	 * handleDiscoveryEnded chooses its message from it.
	 */
	private boolean _hasPaired;
	private ArrayAdapter<String> _adapter;
	/**
	 * Bound to the looper of the thread that runs the constructor. Listener calls posted here run
	 * on that thread after the current click or cancel handling has returned.
	 */
	private Handler _handler;


	public ConnectionDialog(Activity aActivity, IConnectionDialogListener aListener)
	{
		_activity = aActivity;
		_listener = aListener;

		_handler = new Handler();

		View dlgView = View.inflate(_activity, R.layout.setupdlg, null);
		_icon = dlgView.findViewById(R.id.icon);
		_txt = dlgView.findViewById(R.id.txt);

		final ListView lv = dlgView.findViewById(R.id.pairedList);

		_adapter = new ArrayAdapter<String>(_activity, R.layout.paireditem, R.id.text);
		lv.setAdapter( _adapter );

		_enableDP201btn = dlgView.findViewById(R.id.dp201btn);
		_enableDP201btn.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view)
			{
				// The toggle has already flipped by the time onClick runs, so isChecked gives the
				// newly chosen state. The dialog is hidden and the old paired names are cleared
				// before the listener switches mode.
				if (_dlg.isShowing())
				{
					_dlg.dismiss();
				}
			    
				_adapter.clear();
				_handler.post(new Runnable(){
					public void run() { _listener.switchToDP201(_enableDP201btn.isChecked()); }
				});
			}
		});

		_button = dlgView.findViewById(R.id.forgetbtn);
		_button.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view)
			{
				_listener.addPen();
			}
		});
		_about = dlgView.findViewById(R.id.aboutbtn);
		_about.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view)
			{
				AboutDialog.show(_activity);
			}
		});
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setView(dlgView);
		builder.setOnCancelListener( new DialogInterface.OnCancelListener()
		{
			// The dialog is marked closed before shutdown is posted, so stage updates that arrive
			// during shutdown don't show it again.
			public void onCancel(DialogInterface aDialog)
			{
				close();
				_handler.post(new Runnable(){
					public void run() { _listener.shutdown(); }
				});
			}
		});
		_dlg = builder.create();
		_dlg.getWindow().setGravity(Gravity.BOTTOM);
		// Touches outside the dialog don't cancel it, so only an explicit cancel reaches the
		// shutdown path.
		_dlg.setCanceledOnTouchOutside(false);
	}

	

	public void close()
	{
		_closed = true;
	}

	public void handleEnablingBluetooth()
	{
		showDlg(R.drawable.bt, "Enabling Bluetooth...", false);
	}
	
	
	public void handleDiscovery()
	{
		showDlg(R.drawable.btdisc, "Discovering devices...", false);
	}
	
	
	public void handleDiscoveryEnded(boolean aHasDevices)
	{
		// aHasDevices is not used here. If a paired device was seen earlier, the dialog waits for
		// a notification; otherwise it reports that no pens were found. Both cases show the
		// buttons.
		showDlg( R.drawable.getdata, _hasPaired ? "Waiting for Pidget notification..." : "No pens found", true);
	}


	public void handleChooseDevice(final BluetoothDeviceList aList)
	{
		// Unlike most stages, this one calls the dialog directly rather than through
		// runOnUiThread. The chooser takes the dialog's place until a device is picked or the
		// choice is cancelled.
		if (_dlg.isShowing())
		{
			_dlg.dismiss();
		}

		new ChooseDeviceDialog().show(_activity, aList, new ChooseDeviceDialog.IChooseDeviceDialogListener()
		{
			public void handleChosen(BluetoothDevice aDevice)
			{
				showDlg(R.drawable.getdata, "Waiting for Pidget notification...", true);
				aList.chooseDevice(aDevice);
			}
			
			public void handleCancelled()
			{
				_listener.noDeviceChosen();
			}
		});
	}
	
	public void handleDiscoverPaired()
	{
		showDlg(R.drawable.btdisc, "Discovering Paired devices...", false);
	}
	
	
	public void handleDiscoverPairedEnded(boolean aHasDevices)
	{
		// With no devices, the dialog keeps whatever stage it was showing.
		if (aHasDevices)
		{
			showDlg(R.drawable.btdisc, "Waiting for Pidget notification...", true);
		}
	}
	
	


	public void handlePairedDevices(BluetoothPairedDeviceList aList)
	{
		if (aList != null)
		{
			Vector<BluetoothDevice> devices = aList.getDevices();
	
			if (devices != null && devices.size() > 0)
			{
				_hasPaired = true;
			}
		}
		
		_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (_dlg.isShowing())
				{
					_dlg.dismiss();
				}
			}
		});
		
		// The dismiss above is queued even when the list or its devices are null; only the refill
		// of the list is skipped.
		if (aList == null || aList.getDevices() == null)
		{
			return;
		}

		final Vector<BluetoothDevice> devices = aList.getDevices();
		final String[] items = new String[devices.size()];
		// The list's adapter is changed on the UI thread, as the list shows it.
		_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				_adapter.clear();
				for (int i=0; i<devices.size(); ++i)
				{
					BluetoothDevice cur = devices.elementAt(i);
					// A device with a null or empty name is listed as "Unknown", so the adapter
					// keeps one row per device, in the vector's order.
					items[i] = (cur.getName() == null || cur.getName().length() == 0) ? "Unknown" : cur.getName();
					_adapter.add(items[i]);
				}
			}
		});
	}
	
	public void handleWaitingForConnection()
	{
		showDlg(R.drawable.getdata, "Waiting for Pidget notification...", true);
	}
	
	public void handleConnection()
	{
		_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{					
				if (_dlg.isShowing())
				{
					_dlg.dismiss();
				}
			}
		});
	}
	
	public void handleDisconnection()
	{
		showDlg(R.drawable.getdata, "Waiting for Pidget notification...", true);
	}
	
	public void handleFailure(final String aReason)
	{
		_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (_dlg.isShowing())
				{
					_dlg.dismiss();
				}
	
				// The dialog is dismissed either way; the toast with the reason appears only while
				// the dialog is not closed.
				if (!_closed)
				{
					Toast.makeText(_activity, aReason, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	
	/**
	 * aDiscoverButton shows or hides the forget button and the DP201 toggle together. INVISIBLE
	 * keeps their space in the layout between stages.
	 */
	private void showDlg(final int aIconResID, final String aText, final boolean aDiscoverButton)
	{
		if (!_closed)
		{
			_activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					_icon.setImageResource(aIconResID);
					_txt.setText(aText);
					_button.setVisibility(aDiscoverButton ? View.VISIBLE : View.INVISIBLE);
					_enableDP201btn.setVisibility(aDiscoverButton ? View.VISIBLE : View.INVISIBLE);
					
					// The pulse starts only when a hidden dialog is shown; a dialog that is
					// already showing keeps its running animation.
					if (!_dlg.isShowing())
					{
						_dlg.show();
						
						// Pulse the icon while the dialog is shown
				        final AlphaAnimation animation = new AlphaAnimation(0.10f, 1.0f);
				        // Opacity goes from 10% to full over 1500 ms and back again, so one full
				        // pulse takes 3000 ms, repeated without end.
				        animation.setDuration(1500);
				        animation.setRepeatCount(Animation.INFINITE);
				        animation.setRepeatMode(Animation.REVERSE);
				        _icon.setAnimation(animation);
					}
				}
			});
		}
	}

	/**
	 * Callbacks made for the user: the forget button calls addPen, the toggle calls switchToDP201,
	 * a cancelled device chooser calls noDeviceChosen, and cancelling the dialog calls shutdown.
	 */
	public interface IConnectionDialogListener
	{
		public void addPen();

		public void switchToDP201(boolean aEnable);
		
		public void noDeviceChosen();

		public void shutdown();
	}
}
