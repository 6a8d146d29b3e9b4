/*
 * A row view that follows an upload Event. It spins the row's icon while the upload runs and
 * replaces the value text with a completion or failure message. The _complete flag, set from the
 * event's initial state or by the callbacks, decides whether the spin starts when the view is
 * attached. The callbacks post the stop-and-update work to the UI thread, and name and encryption
 * updates are ignored.
 */
package uk.co.callenia.penaccess.ui;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callenia.dataform.R;

import uk.co.callenia.penaccess.service.Event;

public class UploadView extends LinearLayout implements Event.IEventListener
{
	private RotateAnimation _rotate;
	private TextView _txt;
	private ImageView _img;
	/**
	 * Becomes true once the upload finishes or fails; it is read only on attach, so a finished
	 * upload is never set spinning.
	 */
	private boolean _complete;
	private Activity _activity;
	
	public UploadView(Activity aContext,Event aEvent)
	{
		super(aContext);
		_activity = aContext;
		View v = PenResponseBuilder.createItem(aContext, R.drawable.sync, "Uploading stroke data","");
		_img = v.findViewById(R.id.icon);

		_txt = v.findViewById(R.id.val);
		addView(v);
		
		// A failure is checked before progress, so a failed event shows "Failed: ..." even if its
		// progress reached 100.
		if(aEvent.getFailed() != null)
		{
			_complete = true;
			_txt.setText("Failed: " + aEvent.getFailed());			
		}
		else if(aEvent.getProgress() >= 100)
		{
			_complete = true;
			_txt.setText("Upload Complete");
		}
		
		// Turns once per second around the icon's centre and repeats until cancelled; the linear
		// interpolator keeps the speed constant.
		_rotate = new RotateAnimation(0f,360f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		_rotate.setRepeatCount(Animation.INFINITE);
		_rotate.setDuration(1000);
		_rotate.setInterpolator(new LinearInterpolator());
		// The listener is registered after _rotate is built, so a callback that fires at once
		// finds the animation it cancels.
		aEvent.setListener(this);
	}
	
	@Override
	protected synchronized void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		// The animation is set only when the view is attached, so a view built for an event that
		// has already finished never spins.
		if(!_complete)
			_img.setAnimation(_rotate);
	}
	
	@Override
	public void setName(String aName) 
	{
	}


	@Override
	public synchronized void progressUpdate(int aProgress) 
	{
		// Progress below 100 changes nothing visible; only completion stops the spin.
		if(aProgress >= 100)
		{
			_complete = true;
			_activity.runOnUiThread(
					new Runnable()
					{
						@Override
						public void run() 
						{
							// Checks hasStarted before cancel, since the animation may never have
							// been attached or run; clearing it from the icon stops one that has
							// not started yet.
							if(_rotate.hasStarted())
								_rotate.cancel();
							_img.clearAnimation();
							_txt.setText("Upload Complete");
						}						
					});
		}
	}

	@Override
	public synchronized void progressUpdate(int aProgress, int aBytes) 
	{
		// This behaves the same as the one-argument update; the byte count is not shown.
		if(aProgress >= 100)
		{
			_complete = true;
			_activity.runOnUiThread(
					new Runnable()
					{
						@Override
						public void run() 
						{
							if(_rotate.hasStarted())
								_rotate.cancel();
							_img.clearAnimation();
							_txt.setText("Upload Complete");
						}						
					});
		}	
	}

	@Override
	public void setEncryptionOn(boolean aEncryptionOn) 
	{
	}

	@Override
	public synchronized void failed(final String aReason) 
	{
		// The flag is set at once, before the posted work runs, so a later attach does not start
		// the spin.
		_complete = true;
		_activity.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run() 
					{
						if(_rotate.hasStarted())
							_rotate.cancel();
						_img.clearAnimation();
						_txt.setText("Failed: " + aReason);
					}						
				});
	}
}
