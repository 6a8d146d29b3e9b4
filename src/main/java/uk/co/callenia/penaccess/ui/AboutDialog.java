/*
 * Builds and shows the About dialog. It reads the installed package's version name and version
 * code, joins them as "name.code" under the about layout's version field with fixed text, and
 * shows the dialog on the UI thread.
 */
package uk.co.callenia.penaccess.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.callenia.dataform.R;

public class AboutDialog
{
	public static void show(final Activity aActivity)
	{

		String version = "unknown";
		String build = "";
		// If the package lookup throws, version stays "unknown" and build stays empty, so the text
		// reads "Version: unknown".
		try
		{
			PackageInfo info = aActivity.getPackageManager().getPackageInfo(aActivity.getPackageName(), 0);
			version = info.versionName;
			build = String.valueOf(info.versionCode);
		}
		catch(Exception e)
		{
		}
		
		// For example, versionName "1.2" with versionCode 7 gives "1.2.7".
		if(build != null && build.length() > 0)
			build = "." + build;
		else
			build = "";
		
		version = version + build;
		
		View v = View.inflate(aActivity,R.layout.about,null);
		TextView txt = v.findViewById(R.id.version);
		txt.setText("Version: " + version + "\n\n" +
				"www.penmaker.example\n\n" +
				"Copyright Penmaker AB 2013. Confidential.\n" +
				"All rights reserved.");

		AlertDialog.Builder builder = new AlertDialog.Builder(aActivity);
		builder.setTitle("About");		
		builder.setView(v);
		final AlertDialog dlg = builder.create();
		// Only show is posted to the UI thread; inflation and building run on the caller's thread.
		aActivity.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run() 
					{
						dlg.show();
					}
				}
				);
	}
};
