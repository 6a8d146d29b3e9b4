/*
 * Builds the row Views used to display pen responses and transfer events. createItem inflates the
 * item layout and fills in its icon, label and value, and the long and int overloads turn the
 * number into decimal text first. createProgressItem shows an Event's current state and then
 * registers a listener on it, so later updates rewrite the same widgets. createUploadItem hands
 * the Event to UploadView instead.
 */
package uk.co.callenia.penaccess.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callenia.dataform.R;

import uk.co.callenia.penaccess.service.Event;

public class PenResponseBuilder
{	
	/**
	 * Each call inflates a fresh layout with no parent, so the caller must add the returned view
	 * to a container; aVal is shown as given, so an empty value leaves the field blank.
	 */
	public static View createItem(Activity aContext, int aResID, String aAttr, CharSequence aVal)
	{
		View v = View.inflate(aContext,R.layout.item,null);

		ImageView img = v.findViewById(R.id.icon);
		img.setImageResource(aResID);

		TextView tv = v.findViewById(R.id.attr);
		tv.setText(aAttr);
		
		tv = v.findViewById(R.id.val);
		tv.setText(aVal);	
		
		return v;
	}
	
	public static View createItem(Activity aContext, int aResID, String aAttr, long aVal)
	{
		// String concatenation renders the number in decimal, so 2048 shows as "2048"; the int
		// overload below does the same.
		return createItem(aContext,aResID,aAttr,"" + aVal);
	}
	
	public static View createItem(Activity aContext, int aResID, String aAttr, int aVal)
	{
		return createItem(aContext,aResID,aAttr,"" + aVal);
	}
	
	/**
	 * Shows the event's state at creation time, then attaches the listener so later changes update
	 * the same label, bar, failure text and icon.
	 */
	public static View createProgressItem(final Activity aContext, final Event aEvent)
	{
		View v = View.inflate(aContext,R.layout.progressitem,null);
		
		final TextView text = v.findViewById(R.id.text_label);
		// The label from the layout. The listener below appends names to it, so a name it replays is
		// not shown twice.
		final CharSequence label = text.getText();
		final TextView failed = v.findViewById(R.id.failedlabel);
		// A name N turns a label L into "L. N".
		if(aEvent.getName() != null)
		{
			String msg = text.getText() + ". " + aEvent.getName();
			text.setText(msg);
		}
		
		final ProgressBar pb = v.findViewById(R.id.progress);

		// A failure is checked before progress, so a failed event hides the bar and shows its
		// reason even if its progress reached 100.
		if(aEvent.getFailed() != null)
		{
			pb.setVisibility(View.INVISIBLE);
			failed.setText(aEvent.getFailed());
			failed.setVisibility(View.VISIBLE);
		}
		else if(aEvent.getProgress() >= 100)
		{
			text.setText("Received " + aEvent.getBytes() + " bytes");
			pb.setProgress(aEvent.getProgress());
		}
		else
			pb.setProgress(aEvent.getProgress());
		
		final ImageView img = v.findViewById(R.id.icon);
		// The icon follows the current encryption flag; the listener can later switch it only to
		// the secure icon, never back.
		img.setImageResource(aEvent.getEncryptionOn() ? R.drawable.secure_download : R.drawable.download);

		aEvent.setListener(
				new Event.IEventListener()
				{
					@Override
					public void setName(String aName) 
					{
						// Unlike the other callbacks, this sets the text directly instead of
						// posting to the UI thread, so it relies on being called there.
						if(aName != null)
						{
							String msg = label + ". " + aName;
							text.setText(msg);
						}
					}					

					@Override
					public void progressUpdate(final int aProgress) 
					{
						// A progress-only update leaves the label text as it is.
						aContext.runOnUiThread(
								new Runnable()
								{
									@Override
									public void run() 
									{
										pb.setProgress(aProgress);
									}									
								});						
					}
					
					@Override
					public void progressUpdate(final int aProgress,final int aBytes) 
					{
						aContext.runOnUiThread(
								new Runnable()
								{
									@Override
									public void run() 
									{
										text.setText("Received " + aBytes + " bytes");
										pb.setProgress(aProgress);
									}									
								});						
					}
					
					@Override
					public void setEncryptionOn(boolean aEncryptionOn) 
					{
						// A false value is ignored, so the icon does not revert.
						if(aEncryptionOn)
							aContext.runOnUiThread(
									new Runnable()
									{
										@Override
										public void run() 
										{
											img.setImageResource(R.drawable.secure_download);
										}									
									});						
					}					
					
					@Override
					public void failed(final String aReason) 
					{
						// After a failure the bar stays hidden; later progress updates still set
						// its value, but it remains invisible.
						aContext.runOnUiThread(
								new Runnable()
								{
									@Override
									public void run() 
									{
										pb.setVisibility(View.INVISIBLE);
										failed.setText(aReason);
										failed.setVisibility(View.VISIBLE);										
									}									
								});
					}
				});		

		return v;
	}
	
	public static View createUploadItem(Activity aContext, Event aEvent)
	{
		return new UploadView(aContext,aEvent);
	}
}
