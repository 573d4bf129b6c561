/*
 * Drives the launcher activity from system properties: chapter sets the SHOW_PAGE extra, and taps
 * lists next, prev, again or home. report waits until ShowPage's loading dialog is hidden, then
 * prints one line with the page indicator, image size, title of the showing alert dialog, latest
 * toast and whether the activity is finishing. ShowPageTest reuses shownImage and waitForPage.
 */
package org.android.manhua.six;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the phone's part, with Robolectric as the app's host: starts the
 * manifest's launcher activity, delivers the taps of -Dtaps in order and
 * prints what the screen shows after the start and after each tap. Its name
 * matches none of surefire's test patterns, so only -Dtest=ShowPageLauncher
 * runs it; the README tells how.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowPageLauncher {

	@Test
	public void launch() throws Exception {
		// Follows the host machine: an existing /sdcard makes storage mounted, anything else
		// removed, so the app's storage check matches where it runs.
		ShadowEnvironment.setExternalStorageState(new File("/sdcard")
				.exists() ? Environment.MEDIA_MOUNTED
				: Environment.MEDIA_REMOVED);
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Takes the first activity matching MAIN/LAUNCHER in this package; get(0) throws if the
		// manifest declares none.
		String name = context.getPackageManager()
				.queryIntentActivities(intent, 0).get(0).activityInfo.name;
		intent.setClassName(context, name);
		String chapter = System.getProperty("chapter");
		// Without -Dchapter no extra is set and the activity picks its own chapter; a non-number
		// throws NumberFormatException.
		if (chapter != null)
			intent.putExtra("SHOW_PAGE", Integer.parseInt(chapter));
		// setup() drives the activity through create, start and resume, so the first page load has
		// begun before report runs.
		Activity activity = Robolectric.buildActivity(
				Class.forName(name).asSubclass(Activity.class), intent)
				.setup().get();
		report(activity, "start");
		// An unset or empty taps splits into one empty entry, which is skipped, so only the start
		// line prints.
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (tap.isEmpty())
				continue;
			if (tap.equals("next"))
				activity.findViewById(R.id.NextView).performClick();
			else if (tap.equals("prev"))
				activity.findViewById(R.id.prevView).performClick();
			else if (tap.equals("again") || tap.equals("home")) {
				// again and home answer the end dialog, again with its negative button and home
				// with its positive one; the latest dialog must still be showing.
				AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
				if (end == null || !end.isShowing())
					throw new IllegalStateException("no dialog to tap " + tap);
				end.getButton(
						tap.equals("again") ? DialogInterface.BUTTON_NEGATIVE
								: DialogInterface.BUTTON_POSITIVE)
						.performClick();
			} else
				throw new IllegalArgumentException("unknown tap: " + tap);
			report(activity, tap);
		}
	}

	private static void report(Activity activity, String step)
			throws Exception {
		waitForPage(activity);
		String dialog = "none";
		// If several titled alert dialogs are showing, the last in shown order is reported;
		// untitled ones are skipped.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown.isShowing() && shown instanceof AlertDialog
					&& shadowOf((AlertDialog) shown).getTitle() != null)
				dialog = shadowOf((AlertDialog) shown).getTitle().toString();
		// Toasts are not cleared between steps, so this may be one shown at an earlier step.
		String toast = ShadowToast.getTextOfLatestToast();
		System.out.println(step
				+ ": page "
				+ ((TextView) activity.findViewById(R.id.pageShow)).getText()
				+ " | image " + shownImage(activity) + " | dialog " + dialog
				+ " | toast " + (toast == null ? "none" : toast)
				+ " | finished " + (activity.isFinishing() ? "yes" : "no"));
	}

	/** The shown page image's width x height, or none. */
	static String shownImage(Activity activity) {
		// The cast assumes the ImageView holds a BitmapDrawable or nothing.
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity
				.findViewById(R.id.mView)).getDrawable();
		Bitmap bitmap = drawable == null ? null : drawable.getBitmap();
		return bitmap == null ? "none" : bitmap.getWidth() + "x"
				+ bitmap.getHeight();
	}

	/**
	 * Runs the main thread's messages until ShowPage's loading dialog is
	 * hidden, that is until the page being opened is shown.
	 */
	static void waitForPage(Activity activity) throws Exception {
		// ShowPage's private mProgDialog is read by reflection once; getDeclaredField throws if
		// the activity has no such field.
		Field field = activity.getClass().getDeclaredField("mProgDialog");
		field.setAccessible(true);
		Dialog loading = (Dialog) field.get(activity);
		// idle() only runs messages already queued, so it is repeated with 10 ms sleeps, allowing
		// work finishing elsewhere to post back and hide the dialog, for at most 20 s.
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// A null dialog counts as already loaded.
			if (loading == null || !loading.isShowing())
				return;
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("the page did not load in 20 s");
	}
}
