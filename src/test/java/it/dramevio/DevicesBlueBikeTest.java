/*
 * Exercises DevicesBlueBike through Bench. It checks what the screen shows on open and the
 * permission request it files before each Bluetooth action. It also covers turning the adapter on
 * and off, listing paired and discovered devices, and starting BlueBikeService for the chosen
 * bike. Further cases check switching among five view groups, stepping through orientations,
 * fitting the footer on a phone, confirming exit, opening the chronometer and reading network
 * state. Every test that taps the Bluetooth action buttons calls grant first, except the one that
 * checks the permission request itself.
 */
package it.dramevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DevicesBlueBikeTest {
	private static final int[] GROUPS = {R.id.connectionLayout, R.id.infoLayout, R.id.gruppoGrafici, R.id.gruppoDati, R.id.lockedLayout};

	private static void only(Bench b, int group) {
		// Asserts that exactly the given group is visible and all four others are hidden.
		for (int g : GROUPS) assertEquals(g == group, b.shown(g));
	}

	@Test
	public void opensWithEveryViewBindsBillingAndCountsTheLaunch() throws Exception {
		Bench b = new Bench();
		DevicesBlueBike s = b.open();
		// Every id in R.id must resolve in this screen, with the field name as the failure
		// message. An id added to any layout must therefore also exist in this screen's view tree.
		for (Field id : R.id.class.getFields()) assertNotNull(id.getName(), s.findViewById(id.getInt(null)));
		assertTrue(s.findViewById(R.id.sens1val) instanceof Led);
		assertEquals("Bluetooth enabled", b.text(R.id.messagesR));
		only(b, R.id.connectionLayout);
		assertNotNull(((InAppService) Bench.field(s, "inapp")).mService);
		// The screen's own open counts as the first launch.
		assertEquals(1, b.app.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
	}

	@Test
	public void showsBluetoothDisabledOrNotSupported() throws Exception {
		Bench b = new Bench();
		shadowOf(b.adapter).setEnabled(false);
		b.open();
		assertEquals("Bluetooth disabled", b.text(R.id.messagesR));
		assertTrue(b.shown(R.id.turnOnR));
		// With the adapter off, the search button is disabled.
		assertFalse(b.screen.findViewById(R.id.searchR).isEnabled());
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		b.open();
		assertEquals("Bluetooth not supported", b.text(R.id.messagesR));
		// With no Bluetooth support, the screen toasts the fact and hides both the on and off
		// buttons.
		assertEquals("Your device does not support Bluetooth", Bench.toast());
		assertFalse(b.shown(R.id.turnOnR) || b.shown(R.id.turnOffR));
	}

	@Test
	public void asksForBluetoothPermissionBeforeEachAction() throws Exception {
		Bench b = new Bench();
		DevicesBlueBike s = b.open();
		PermissionsRequest last = null;
		// Each of the four buttons, tapped without granted permissions, must file a new request
		// with code 0x92 whose third permission is BLUETOOTH_SCAN.
		for (int id : new int[] {R.id.turnOnR, R.id.turnOffR, R.id.pairedR, R.id.searchR}) {
			b.tap(id);
			PermissionsRequest p = shadowOf(s).getLastRequestedPermission();
			assertNotSame(last, p);
			assertEquals(0x92, p.requestCode);
			assertEquals("android.permission.BLUETOOTH_SCAN", p.requestedPermissions[2]);
			last = p;
		}
		// Without permissions, the turnOffR tap left the adapter on.
		assertTrue(b.adapter.isEnabled());
		// A denial produces no toast.
		s.onRequestPermissionsResult(0x92, last.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, -1, -1});
		assertNull(Bench.toast());
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30); // before Android 12, no such permission
		try {
			// At SDK level 30 the paired list fills without any new request, showing the single
			// bonded bike as its only row.
			b.tap(R.id.pairedR);
			assertSame(last, shadowOf(s).getLastRequestedPermission());
			assertEquals(1, ((ListView) s.findViewById(R.id.listView1R)).getCount());
		} finally {
			// SDK_INT is a static field, so the finally block puts it back to 35 even if an
			// assertion fails.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
		b.grant();
		// Once grants are in place, a result of all PERMISSION_GRANTED brings the grant toast.
		s.onRequestPermissionsResult(0x92, last.requestedPermissions, new int[] {0, 0, 0});
		assertEquals("permesso garantito", Bench.toast());
	}

	@Test
	public void turnsBluetoothOnThroughTheEnableRequest() throws Exception {
		Bench b = new Bench().grant();
		shadowOf(b.adapter).setEnabled(false);
		DevicesBlueBike s = b.open();
		b.tap(R.id.turnOnR);
		// The enable request goes out for a result. At the same time discovery starts and the
		// connected text says it is searching.
		Intent request = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		assertTrue(b.adapter.isDiscovering());
		assertEquals("Searching BlueBike devices...", b.text(R.id.connectedR));
		// A cancelled result leaves the screen showing Bluetooth disabled, with the turn-on
		// button.
		shadowOf(s).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals("Bluetooth disabled", b.text(R.id.messagesR));
		assertTrue(b.shown(R.id.turnOnR));
		b.adapter.enable();
		// RESULT_OK arrives with the adapter already on, and the screen then shows Bluetooth
		// enabled with turnOffR visible.
		shadowOf(s).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals("Bluetooth enabled", b.text(R.id.messagesR));
		assertTrue(b.shown(R.id.turnOffR));
		b.tap(R.id.turnOnR);
		// Tapping turn-on while the adapter is on only toasts.
		assertEquals("Bluetooth is already on", Bench.toast());
	}

	@Test
	public void turnsBluetoothOffAndForgetsTheDevice() throws Exception {
		Bench b = new Bench().grant();
		b.open();
		// A stored device name lets the test check that turning off resets it to an empty string.
		b.app.getSharedPreferences("connected", 0).edit().putString("BLUEBIKE", "BlueBike").commit();
		b.tap(R.id.turnOffR);
		assertFalse(b.adapter.isEnabled());
		assertEquals("", b.app.getSharedPreferences("connected", 0).getString("BLUEBIKE", null));
		assertEquals("Bluetooth disabled", b.text(R.id.messagesR));
		assertEquals("No device connected", b.text(R.id.connectedR));
	}

	@Test
	public void listsPairedDevicesAndConnectsTheOneTapped() throws Exception {
		Bench b = new Bench().grant();
		b.open();
		b.tap(R.id.pairedR);
		ListView list = b.screen.findViewById(R.id.listView1R);
		// Each row reads the name, a newline, then the address.
		assertEquals("BlueBike\n00:11:22:33:44:55", list.getItemAtPosition(0));
		// Tapping a row starts BlueBikeService with that device and cancels discovery.
		list.performItemClick(null, 0, 0);
		Intent started = b.startedService();
		assertEquals(BlueBikeService.class.getName(), started.getComponent().getClassName());
		assertEquals(b.bike, started.getParcelableExtra(DevicesBlueBike.SER_KEY_BBIKE));
		assertFalse(b.adapter.isDiscovering());
	}

	@Test
	public void scansListsFoundDevicesAndConnectsABondedOne() throws Exception {
		Bench b = new Bench().grant();
		b.open();
		// Opening with permissions starts discovery, and each searchR tap toggles it.
		assertTrue(b.adapter.isDiscovering());
		b.tap(R.id.searchR);
		assertFalse(b.adapter.isDiscovering());
		b.tap(R.id.searchR);
		assertTrue(b.adapter.isDiscovering());
		assertEquals("find", b.text(R.id.tvAnt));
		BluetoothDevice other = b.adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(other).setName("Other");
		// A found device other than the bonded bike leaves discovery running and starts no
		// service.
		b.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		Bench.idle();
		assertTrue(b.adapter.isDiscovering());
		assertNull(b.startedService());
		// Finding the bonded bike adds it as the second row, stops discovery and starts the
		// service for it.
		b.send(BluetoothDevice.ACTION_FOUND);
		assertEquals(2, ((ListView) b.screen.findViewById(R.id.listView1R)).getCount());
		assertFalse(b.adapter.isDiscovering());
		assertEquals(b.bike, b.startedService().getParcelableExtra(DevicesBlueBike.SER_KEY_BBIKE));
		// The discovery-finished broadcast resets the connected text and toasts.
		b.send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		assertEquals("No device connected", b.text(R.id.connectedR));
		assertEquals("Discovery Finished", Bench.toast());
	}

	@Test
	public void switchesViews() throws Exception {
		Bench b = new Bench().grant();
		DevicesBlueBike s = b.open();
		b.tap(R.id.openGraph);
		only(b, R.id.gruppoGrafici);
		b.tap(R.id.openInfo);
		only(b, R.id.infoLayout);
		b.tap(R.id.connect);
		only(b, R.id.connectionLayout);
		// Calling openRapid directly skips the licence dialog that the Rapid button would show.
		s.openRapid();
		only(b, R.id.gruppoDati);
		b.tap(R.id.pairedR);
		((ListView) s.findViewById(R.id.listView1R)).performItemClick(null, 0, 0);
		// After a row tap, the ACL connect broadcast switches to the graphs and names the device.
		b.send(BluetoothDevice.ACTION_ACL_CONNECTED);
		only(b, R.id.gruppoGrafici);
		assertEquals("Connected to: BlueBike", b.text(R.id.connectedR));
		// After a resume and the purchase check, the data group is visible and the connection
		// group is hidden.
		b.controller.pause().resume();
		b.checked();
		assertTrue(b.shown(R.id.gruppoDati));
		assertFalse(b.shown(R.id.connectionLayout));
		// A disconnect resets the connected text, clears the stored name and enables search again.
		b.send(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		assertEquals("No device connected", b.text(R.id.connectedR));
		assertEquals("", b.app.getSharedPreferences("connected", 0).getString("BLUEBIKE", null));
		assertTrue(s.findViewById(R.id.searchR).isEnabled());
		// A device with no name still goes through connect and disconnect back to "No device
		// connected".
		shadowOf(b.bike).setName(null);
		b.tap(R.id.pairedR);
		((ListView) s.findViewById(R.id.listView1R)).performItemClick(null, 0, 0);
		b.send(BluetoothDevice.ACTION_ACL_CONNECTED);
		b.send(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		assertEquals("No device connected", b.text(R.id.connectedR));
	}

	@Test
	public void rotatesThroughFourOrientationsAndLaysOutForThem() throws Exception {
		Bench b = new Bench();
		DevicesBlueBike s = b.open();
		LinearLayout footer = s.findViewById(R.id.footerRapid);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, s.getRequestedOrientation());
		assertEquals(LinearLayout.HORIZONTAL, footer.getOrientation());
		// Each ruota tap steps the requested orientation: portrait to landscape to reverse
		// portrait to reverse landscape and back to portrait.
		for (int o : new int[] {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
				ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT}) {
			b.tap(R.id.ruota);
			assertEquals(o, s.getRequestedOrientation());
		}
		// A fifth tap, followed by a landscape configuration change, lays the footer out
		// vertically.
		b.tap(R.id.ruota);
		Configuration land = new Configuration(s.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		b.controller.configurationChange(land);
		assertEquals(LinearLayout.VERTICAL, footer.getOrientation());
		// An ORIENTATION extra of 1 opens in landscape with a vertical footer, where the lambda
		// title breaks over two lines.
		s = b.open(new Intent(b.app, DevicesBlueBike.class).putExtra("ORIENTATION", 1));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, s.getRequestedOrientation());
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) s.findViewById(R.id.footerRapid)).getOrientation());
		assertEquals("LM\nBD", b.text(R.id.lambdaVeraTitle));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp")
	public void showsEveryFooterButtonWholeOnAPhoneInBothOrientations() throws Exception {
		Bench b = new Bench();
		footerInTheWindow(b.open());
		// Switches the qualifiers to a landscape phone before reopening with ORIENTATION 1.
		RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
		footerInTheWindow(b.open(new Intent(b.app, DevicesBlueBike.class).putExtra("ORIENTATION", 1)));
	}

	/** Each footer button lies inside the window, its word on one line within the button. */
	private static void footerInTheWindow(DevicesBlueBike s) {
		View window = s.getWindow().getDecorView();
		ViewGroup footer = s.findViewById(R.id.footerRapid);
		int[] at = new int[2];
		for (int i = 0; i < footer.getChildCount(); i++) {
			Button button = (Button) footer.getChildAt(i);
			button.getLocationInWindow(at);
			String where = button.getText() + " at " + at[0] + "," + at[1] + " " + button.getWidth() + "x" + button.getHeight()
					+ " in " + window.getWidth() + "x" + window.getHeight();
			// Each button's rectangle in window coordinates must be non-empty and lie within the
			// decor view.
			assertTrue(where, at[0] >= 0 && at[1] >= 0 && button.getWidth() > 0 && button.getHeight() > 0
					&& at[0] + button.getWidth() <= window.getWidth() && at[1] + button.getHeight() <= window.getHeight());
			// The text must fit on one line, inside the padding in both width and height.
			assertEquals(where, 1, button.getLayout().getLineCount());
			assertTrue(where, button.getLayout().getLineWidth(0) <= button.getWidth() - button.getTotalPaddingLeft() - button.getTotalPaddingRight());
			assertTrue(where, button.getLayout().getHeight() <= button.getHeight() - button.getTotalPaddingTop() - button.getTotalPaddingBottom());
		}
	}

	@Test
	public void exitsOnlyWhenConfirmedAndBackStopsTheScan() throws Exception {
		Bench b = new Bench().grant();
		DevicesBlueBike s = b.open();
		b.tap(R.id.esci);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Bench.idle();
		// The negative button keeps the screen open; the positive one finishes it.
		assertFalse(s.isFinishing());
		b.tap(R.id.esci);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Bench.idle();
		assertTrue(s.isFinishing());
		// Discovery is cancelled so that the next check sees the discovery started by the reopened
		// screen.
		b.adapter.cancelDiscovery();
		s = b.open();
		assertTrue(b.adapter.isDiscovering());
		// Back cancels discovery and finishes the screen.
		b.tap(R.id.back);
		assertFalse(b.adapter.isDiscovering());
		assertTrue(s.isFinishing());
	}

	@Test
	public void opensTheChronoWithItsChronometerRunning() throws Exception {
		Bench b = new Bench();
		b.open();
		b.tap(R.id.clickChrono);
		Intent started = shadowOf(b.app).getNextStartedActivity();
		assertEquals(Chrono.class.getName(), started.getComponent().getClassName());
		// Builds the Chrono activity from the started intent. Its content's only child is the
		// chronometer, and its private mStarted flag shows it is running.
		Chrono chrono = Robolectric.buildActivity(Chrono.class, started).setup().get();
		Chronometer c = (Chronometer) ((ViewGroup) chrono.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(Bench.<Boolean>field(c, "mStarted"));
	}

	@Test
	public void isOnlineFollowsTheActiveNetwork() throws Exception {
		Bench b = new Bench();
		DevicesBlueBike s = b.open();
		ConnectivityManager cm = (ConnectivityManager) b.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A connected Wi-Fi network as the active network gives true; no active network gives
		// false.
		assertTrue(s.isOnline());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(s.isOnline());
	}
}
