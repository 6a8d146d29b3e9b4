/*
 * Tests the pen-response UI builders under Robolectric by parsing pen JSON with Gson, building
 * views against a fresh activity and reading back the texts, icons and visibilities shown. The
 * info, status and settings builders are checked for row order and for how they word their values.
 * Progress and upload items are checked as their Event changes after creation, and are also
 * checked when built from an event that has already finished. The about dialog is checked for the
 * version it reports.
 */
package uk.co.callenia.penaccess.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callenia.dataform.R;
import com.google.gson.Gson;
import com.milador.live.penaccess.responseobjects.Info;
import com.milador.live.penaccess.responseobjects.Settings;
import com.milador.live.penaccess.responseobjects.Status;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import uk.co.callenia.penaccess.service.Event;

@RunWith(RobolectricTestRunner.class)
public class PenResponseBuilderTest
{
	/**
	 * Rebuilt before each test, so views and dialogs from one test never carry over to the next.
	 */
	private Activity _activity;

	@Before
	public void setUp()
	{
		_activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static <T> T parse(String aJson, Class<T> aType)
	{
		return new Gson().fromJson(aJson, aType);
	}

	private static String text(View aView, int aId)
	{
		return ((TextView)aView.findViewById(aId)).getText().toString();
	}

	private static int icon(View aView)
	{
		// Compares the resource id the drawable was created from, read through its Robolectric
		// shadow, so tests can check against R.drawable constants instead of Drawable objects.
		return shadowOf(((ImageView)aView.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	/** Each row as "attribute=value". */
	private static List<String> rows(Vector<View> aViews)
	{
		Vector<String> rows = new Vector<String>();
		for (View row : aViews)
		{
			rows.add(text(row, R.id.attr) + "=" + text(row, R.id.val));
		}
		return rows;
	}

	@Test
	public void theBuildersGiveTheirRowsInOrderWithValuesInWords()
	{
		// 112394521950 is hex 1A2B3C4D5E, expected as six colon-separated bytes with a leading
		// zero byte; 1193046 is hex 123456, expected padded to twelve digits in groups of three.
		Info info = parse("{\"btAddr\":112394521950,\"totalMem\":2048,\"id\":1193046,\"fwVersion\":\"1.2\"}", Info.class);
		assertEquals(Arrays.asList("Bluetooth Address=00:1A:2B:3C:4D:5E", "Total Memory=2048", "Pen Name=Live Pen 2",
				"Pen Serial=000-000-123-456", "Firmware Version=1.2"), rows(InfoBuilder.getViews(info, _activity)));

		Status status = parse("{\"battery\":75,\"usedMem\":512,\"memFull\":true,\"encrOn\":true}", Status.class);
		// Fields missing from the JSON keep Gson's defaults, so the absent CA flag reads as "No".
		assertEquals(Arrays.asList("Battery=75", "Used Memory=Memory Full", "Encryption=On", "Has CA=No"),
				rows(StatusBuilder.getViews(status, _activity)));
		// Without memFull the used memory shows as its number; index 1 is the Used Memory row.
		assertEquals("Used Memory=512", rows(StatusBuilder.getViews(parse("{\"usedMem\":512}", Status.class), _activity)).get(1));

		Settings settings = parse("{\"name\":\"My pen\",\"time\":1700000000000,\"btOn\":true}", Settings.class);
		// The expected time uses the same pattern and default time zone as the builder, so the
		// test passes in any zone.
		assertEquals(Arrays.asList("Name=My pen", "Time=" + new SimpleDateFormat("dd:MM:yyyy HH:mm:ss").format(1700000000000L),
				"Bluetooth State=On", "Discoverable State=Not Discoverable"), rows(SettingsBuilder.getViews(settings, _activity)));
	}

	@Test
	public void aProgressItemShowsItsEventAsItChanges()
	{
		Event named = new Event(Event.EventEnum.EPenToPhone);
		named.setName("Note1");
		View item = PenResponseBuilder.createProgressItem(_activity, named);
		assertEquals("Receiving pen data. Note1", text(item, R.id.text_label));
		assertEquals(R.drawable.download, icon(item));

		// The item follows its event: changes made after creation update this same view.
		named.setProgress(40);
		assertEquals(40, ((ProgressBar)item.findViewById(R.id.progress)).getProgress());
		// Reaching 100 with a byte count replaces the name label with the received size.
		named.setProgress(100, 42);
		assertEquals("Received 42 bytes", text(item, R.id.text_label));
		named.setEncryptionOn(true);
		assertEquals(R.drawable.secure_download, icon(item));
		named.setFailed("Pen gone");
		assertEquals(View.INVISIBLE, item.findViewById(R.id.progress).getVisibility());
		assertEquals(View.VISIBLE, item.findViewById(R.id.failedlabel).getVisibility());
		assertEquals("Pen gone", text(item, R.id.failedlabel));

		// Already complete and encrypted before the item exists, so the item must show that final
		// state from the start.
		Event done = new Event(Event.EventEnum.EPenToPhone);
		done.setProgress(100, 7);
		done.setEncryptionOn(true);
		View doneItem = PenResponseBuilder.createProgressItem(_activity, done);
		assertEquals("Received 7 bytes", text(doneItem, R.id.text_label));
		assertEquals(R.drawable.secure_download, icon(doneItem));
	}

	@Test
	public void anUploadViewSpinsUntilCompleteOrFailed()
	{
		Event upload = new Event(Event.EventEnum.EPhoneToServer);
		View view = PenResponseBuilder.createUploadItem(_activity, upload);
		_activity.setContentView(view);
		assertNotNull(view.findViewById(R.id.icon).getAnimation());

		upload.setProgress(100);
		assertEquals("Upload Complete", text(view, R.id.val));
		upload.setFailed("No network");
		assertEquals("Failed: No network", text(view, R.id.val));

		// An item built for an event that has already failed starts with no spinning icon and
		// shows the failure text at once.
		View failed = PenResponseBuilder.createUploadItem(_activity, upload);
		_activity.setContentView(failed);
		assertNull(failed.findViewById(R.id.icon).getAnimation());
		assertEquals("Failed: No network", text(failed, R.id.val));
	}

	@Test
	public void aboutShowsTheManifestsVersion()
	{
		AboutDialog.show(_activity);
		// Runs the queued main-thread work so the dialog is showing before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();

		String about = ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.version)).getText().toString();
		// The whole text is the failure message; the version must be the first line.
		assertTrue(about, about.startsWith("Version: 1.0.1\n"));
	}
}
