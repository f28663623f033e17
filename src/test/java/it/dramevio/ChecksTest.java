/*
 * Covers the gates in front of the data view: the licence callback, the purchase check that the
 * screen runs on open and again on resume, the purchase intent sent by the unlock button, and the
 * trial. The trial locks the data view once a connection is more than three minutes old and lifts
 * the lock an hour later.
 */
package it.dramevio;

import static it.dramevio.Bench.data;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The licence check, the purchase check, the purchase and the 3-minute trial. */
@RunWith(RobolectricTestRunner.class)
public class ChecksTest {
	private static AlertDialog tapRapid(Bench b) {
		b.screen.findViewById(R.id.footerRapid).findViewById(R.id.rapid).performClick();
		Bench.idle();
		// Tapping Rapid must show managed dialog 0, and the cast assumes the latest dialog is that
		// AlertDialog.
		assertEquals(Integer.valueOf(0), shadowOf(b.screen).getLastShownDialogId());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void refusedLicenceShowsTheBuyDialog() throws Exception {
		Bench b = new Bench();
		b.open();
		// No allow callback has arrived here, so Rapid brings up the not-licensed dialog and the
		// data group stays hidden.
		AlertDialog d = tapRapid(b);
		assertEquals("Application not licensed", shadowOf(d).getTitle());
		assertEquals("This application is not licensed. Please buy it from the store.", shadowOf(d).getMessage());
		assertFalse(b.shown(R.id.gruppoDati));
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Bench.idle();
		assertTrue(b.screen.isFinishing());
		b.open();
		// The positive button opens the store page and also finishes the screen.
		tapRapid(b).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Bench.idle();
		Intent market = shadowOf(b.app).getNextStartedActivity();
		assertEquals("https://market.android.com/details?id=it.dramevio", market.getDataString());
		assertTrue(b.screen.isFinishing());
	}

	@Test
	public void allowedLicenceOpensTheDataViewAndAnErrorShowsTheDialog() throws Exception {
		Bench b = new Bench();
		b.open();
		// Creating the callback directly plays the licence check's answer. allow makes the data
		// group visible.
		new MyLicenseCheckerCallback(b.screen).allow(0);
		Bench.idle();
		assertTrue(b.shown(R.id.gruppoDati));
		new MyLicenseCheckerCallback(b.screen).applicationError(3);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// applicationError shows the dialog and toasts the error code it was given.
		assertEquals("Error: 3", Bench.toast());
	}

	@Test
	public void purchaseCheckShowsTheTrialUntilTheProductIsOwned() throws Exception {
		Bench b = new Bench();
		b.open();
		assertTrue(b.shown(R.id.unlock));
		assertTrue(b.shown(R.id.testo3minuti));
		assertFalse(b.shown(R.id.testosbloccato));
		// The recorded purchase is picked up only by the next check, which resume starts and
		// checked waits for.
		b.store.recordPurchase("racetimerapidcomplete");
		b.controller.pause().resume();
		b.checked();
		assertTrue(b.shown(R.id.testosbloccato));
		assertFalse(b.shown(R.id.unlock));
		assertFalse(b.shown(R.id.testo3minuti));
		// A new InAppService has no bound service, so it returns false whatever has been bought.
		assertFalse(new InAppService().checkPurchased(b.app.getPackageName(), b.app));
	}

	@Test
	public void unlockOpensThePurchaseScreenOrShowsAnError() throws Exception {
		Bench b = new Bench();
		b.open();
		b.tap(R.id.unlock);
		assertEquals("com.android.vending.billing.PURCHASE", shadowOf(b.app).getNextStartedActivity().getAction());
		b.checked();
		InAppService inapp = Bench.field(b.screen, "inapp");
		inapp.onServiceDisconnected(null);
		b.tap(R.id.unlock);
		assertEquals("ERROR", Bench.toast());
		inapp.onServiceConnected(null, b.store);
		b.checked();
	}

	@Test
	public void trialLocksAfterThreeMinutesAndLiftsAfterAnHour() throws Exception {
		Bench b = new Bench();
		b.open();
		b.frame(0, 5, 1, data(16, 1));
		// Backdating start_connection by 181000 ms, one second past three minutes, makes the next
		// frame fall outside the trial.
		ReflectionHelpers.setField(b.screen, "start_connection", System.currentTimeMillis() - 181000);
		b.frame(0, 5, 1, data(16, 2));
		assertTrue(b.shown(R.id.lockedLayout));
		assertFalse(b.shown(R.id.connectionLayout));
		// The gear shows 1 from the last frame before the lock, even though the locking frame
		// carried 2.
		assertEquals("1", b.text(R.id.gearValue));
		SharedPreferences lock = b.app.getSharedPreferences("start_lock", 0);
		assertTrue(lock.getLong("lock_time", 0) > 0);
		b.tap(R.id.openGraph);
		assertFalse(b.shown(R.id.gruppoGrafici));
		b.frame(0, 5, 1, data(16, 3));
		assertTrue(b.shown(R.id.lockedLayout));
		// Backdating lock_time by 3601000 ms, just over an hour, lets the next frame lift the
		// lock.
		lock.edit().putLong("lock_time", System.currentTimeMillis() - 3601000).commit();
		b.frame(0, 5, 1, data(16, 4));
		assertFalse(b.shown(R.id.lockedLayout));
		assertTrue(b.shown(R.id.connectionLayout));
		b.tap(R.id.openGraph);
		assertTrue(b.shown(R.id.gruppoGrafici));
	}

	@Test
	public void purchaseCheckLocksAnExpiredTrialToo() throws Exception {
		Bench b = new Bench();
		b.open();
		b.frame(0, 5, 1, data(16, 1));
		ReflectionHelpers.setField(b.screen, "start_connection", System.currentTimeMillis() - 181000);
		// No new frame arrives; the purchase check run on resume finds the expired trial and
		// applies the lock itself.
		b.controller.pause().resume();
		b.checked();
		assertTrue(b.shown(R.id.lockedLayout));
		assertTrue(b.app.getSharedPreferences("start_lock", 0).getLong("lock_time", 0) > 0);
	}
}
