/*
 * Drives the rating prompt through the screen's own launch. Each case seeds the "apprater"
 * preferences with a launch count and a first-launch time, opens the screen, and then reads back
 * the dialog and the "dontshowagain" flag that the prompt's buttons write.
 */
package it.dramevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rating prompt that the screen's start counts towards. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/** Opens the screen after so many launches, the first so many days ago; the prompt, if shown. */
	private static Dialog launch(Bench b, long launches, long days) throws Exception {
		SharedPreferences prefs = b.app.getSharedPreferences("apprater", 0);
		// Opening the screen adds one to the stored count, so a stored 6 makes the seventh launch.
		// The days are counted back from the current clock.
		prefs.edit().putLong("launch_count", launches).putLong("date_firstlaunch", System.currentTimeMillis() - days * DAY).commit();
		ShadowDialog.reset();
		b.open();
		Dialog d = ShadowDialog.getLatestDialog();
		// The shadow's record is cleared before each open, so an earlier dialog is never returned,
		// and a dismissed one gives null.
		return d != null && d.isShowing() ? d : null;
	}

	private static void press(Dialog d, int button) {
		((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(button).performClick();
		Bench.idle();
	}

	private static boolean dontShowAgain(Bench b) {
		return b.app.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false);
	}

	@Test
	public void promptsOnlyFromTheSeventhLaunchAfterThreeDays() throws Exception {
		Bench b = new Bench();
		assertNull(launch(b, 5, 4));
		assertNull(launch(b, 6, 2));
		Dialog d = launch(b, 6, 4);
		assertEquals("Rate RaceTime", shadowOf(d).getTitle());
		press(d, 1);
		assertEquals("market://details?id=it.dramevio", shadowOf(b.app).getNextStartedActivity().getDataString());
		assertTrue(dontShowAgain(b));
		assertFalse(d.isShowing());
		// Once the user has rated, the same count and age no longer bring up the prompt.
		assertNull(launch(b, 6, 4));
	}

	@Test
	public void remindLaterAsksAgainAndNoThanksNever() throws Exception {
		Bench b = new Bench();
		press(launch(b, 6, 4), 2);
		assertFalse(dontShowAgain(b));
		press(launch(b, 7, 4), 3);
		assertTrue(dontShowAgain(b));
		assertNull(launch(b, 8, 4));
	}
}
