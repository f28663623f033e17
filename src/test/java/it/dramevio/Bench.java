/*
 * Builds DevicesBlueBike under Robolectric with a shadowed adapter holding one bonded bike, and a
 * StoreBillingService answering the billing binding. It also offers helpers to tap views, read
 * their text and visibility, broadcast Bluetooth events and BlueBike frames, and wait for the
 * screen's background purchase check. The constructor sets all shadow state, so a test creates a
 * Bench before opening the screen. Each call to open replaces both controller and screen.
 */
package it.dramevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.StoreBillingService;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The screen as the app joins it: an adapter with one bonded BlueBike and the store stand-in bound. */
class Bench {
	final Application app = RuntimeEnvironment.getApplication();
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	final BluetoothDevice bike = adapter.getRemoteDevice("00:11:22:33:44:55");
	final StoreBillingService store = new StoreBillingService(app);
	ActivityController<DevicesBlueBike> controller;
	DevicesBlueBike screen;

	Bench() {
		shadowOf(adapter).setEnabled(true);
		shadowOf(bike).setName("BlueBike");
		shadowOf(bike).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(bike));
		// A bind with the billing action and the store package returns this store object, which is
		// how the screen's InAppService gets a non-null mService.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(StoreBillingService.BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
	}

	Bench grant() {
		// Permissions are granted only when grant is called. Without it, the screen's Bluetooth
		// buttons file a permission request instead.
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_CONNECT",
				"android.permission.BLUETOOTH_SCAN");
		return this;
	}

	/** Opens the screen and lets its purchase check answer. */
	DevicesBlueBike open(Intent launch) throws InterruptedException {
		// setup runs the activity through create, start, resume and visible. That starts the
		// purchase check thread, which checked then waits on.
		controller = Robolectric.buildActivity(DevicesBlueBike.class, launch).setup();
		screen = controller.get();
		checked();
		return screen;
	}

	DevicesBlueBike open() throws InterruptedException {
		return open(new Intent(app, DevicesBlueBike.class));
	}

	/** Waits for the last purchase check's answer. */
	void checked() throws InterruptedException {
		((Thread) field(screen, "checkPurchasedThread")).join();
		// The thread is read from the screen's private field. Idling after the join runs whatever
		// it posted to the main looper, so the views are settled when this returns.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tap(int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	String text(int id) {
		return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
	}

	void send(String action) {
		// Every broadcast names the one bonded bike as its device extra.
		app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, bike));
		idle();
	}

	/** A 21-byte frame starting with 00, with these index and value pairs. */
	static byte[] data(int... pairs) {
		byte[] b = new byte[21];
		// Arguments come in pairs: index, then value cast to byte. So data(16, 2) sets byte 16 to
		// 2 and leaves every other byte, byte 0 included, at zero.
		for (int i = 0; i < pairs.length; i += 2) b[pairs[i]] = (byte) pairs[i + 1];
		return b;
	}

	/** A frame from the service, with its extras. */
	void frame(double tmin, double tmax, int swi, byte[] b) {
		app.sendBroadcast(new Intent(BlueBikeService.BLUEBIKE_DATA).putExtra("bluebikedata", b)
				.putExtra("bluebiketmin", tmin).putExtra("bluebiketmax", tmax).putExtra("bluebikeswi", (byte) swi));
		idle();
	}

	/** The next service the screen started; the billing binding is passed over. */
	Intent startedService() {
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null && started.getComponent() == null);
		return started;
	}

	static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		// Each byte prints as two upper-case hex digits, separated by single spaces: {0xAA, 0x4D}
		// gives "AA 4D". Negative bytes still print two digits, because %X formats a Byte as its
		// unsigned value.
		for (byte x : bytes) s.append(String.format(s.length() == 0 ? "%02X" : " %02X", x));
		return s.toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static <T> T field(Object o, String name) {
		// Reads a private field by name. The caller's target type chooses the unchecked cast.
		return ReflectionHelpers.getField(o, name);
	}
}
