/*
 * The start: runs the app in its host, Robolectric, and lets a user work it from standard input.
 * It plays Android's part and no more: the Bluetooth adapter with one bonded BlueBike device and
 * the broadcasts of its stack, the permission and enable prompts, the services and activities
 * that the app starts, and the store's billing stand-in bound for the billing intent.
 * Commands: tap ID, item N, dialog positive|negative|neutral, allow, deny, reply HEX..., drop,
 * home, wait MS, quit. An optional argument is the ORIENTATION extra of the launching intent.
 * It runs in native graphics mode, so windows show as on a device.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.StoreBillingService;

import it.dramevio.DevicesBlueBike;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private Application app;
	private BluetoothAdapter adapter;
	private BluetoothDevice bike;
	private BluetoothSocket socket;
	private BlueBikeUnit unit;
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private boolean enabled = true, discovering = false;
	private int orientation, toasts = 0, startId = 0;
	private PermissionsRequest permission;
	private Object prompt;

	public static void main(String[] args) {
		if (args.length > 0) System.setProperty("host.orientation", args[0]);
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		bike = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(bike).setName("BlueBike");
		shadowOf(bike).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(bike));
		plug();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(StoreBillingService.BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), new StoreBillingService(app));
		Intent launch = new Intent(app, DevicesBlueBike.class);
		if (System.getProperty("host.orientation") != null)
			launch.putExtra("ORIENTATION", Integer.parseInt(System.getProperty("host.orientation")));
		activities.add(Robolectric.buildActivity(DevicesBlueBike.class, launch).setup());
		orientation = top().getRequestedOrientation();
		settle();
		show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; !activities.isEmpty() && (line = in.readLine()) != null; ) {
			String[] w = line.trim().split("\\s+");
			if (w[0].equals("quit")) break;
			try {
				command(w);
			} catch (NumberFormatException e) {
				System.out.println("not a number: " + e.getMessage());
			}
			settle();
			if (!activities.isEmpty()) show();
		}
	}

	/**
	 * Robolectric hands every RFCOMM socket out as one until it is reset. It is reset at the start
	 * and after a service ends, so each connection gets a fresh socket, as on a device; the unit
	 * takes its other end.
	 */
	private void plug() throws Exception {
		ShadowBluetoothDevice.reset();
		socket = bike.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		unit = new BlueBikeUnit(socket);
		unit.start();
	}

	private Activity top() {
		return activities.get(activities.size() - 1).get();
	}

	/** The user's part. */
	private void command(String[] w) throws Exception {
		switch (w[0] + (w.length > 1 ? " _" : "")) {
		case "tap _":
			int id = app.getResources().getIdentifier(w[1], "id", app.getPackageName());
			View v = id == 0 ? null : find(top().getWindow().getDecorView(), c -> c.getId() == id && c.hasOnClickListeners());
			if (v == null) System.out.println("no such button: " + w[1]);
			else v.performClick();
			break;
		case "item _":
			ListView list = (ListView) find(top().getWindow().getDecorView(), ListView.class::isInstance);
			int row = Integer.parseInt(w[1]);
			if (list == null || row < 0 || row >= list.getCount()) System.out.println("no such row: " + w[1]);
			else list.performItemClick(null, row, list.getItemIdAtPosition(row));
			break;
		case "dialog _":
			Dialog d = ShadowDialog.getLatestDialog();
			int which = w[1].equals("positive") ? DialogInterface.BUTTON_POSITIVE
					: w[1].equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
			View b = d instanceof AlertDialog && d.isShowing() ? ((AlertDialog) d).getButton(which) : null;
			if (b == null || b.getVisibility() != View.VISIBLE) System.out.println("no such dialog button: " + w[1]);
			else b.performClick();
			break;
		case "allow":
		case "deny":
			answer(w[0].equals("allow"));
			break;
		case "reply _":
			byte[] bytes = new byte[w.length - 1];
			for (int i = 1; i < w.length; i++) bytes[i - 1] = (byte) Integer.parseInt(w[i], 16);
			unit.reply(bytes);
			break;
		case "drop":
			// Only the broadcast is sent: the socket stays connected and the unit keeps running.
			// On a device, a lost link also breaks the RFCOMM socket.
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, bike));
			break;
		case "home":
			// On a device the home key leaves the activity stopped until the user returns to it;
			// here it is paused, stopped and at once brought back to resumed.
			activities.get(activities.size() - 1).pause().stop().restart().start().resume();
			break;
		case "wait _":
			for (long end = System.currentTimeMillis() + Long.parseLong(w[1]); System.currentTimeMillis() < end; ) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				system();
				Thread.sleep(10);
			}
			break;
		default:
			System.out.println("unknown command: " + String.join(" ", w));
		}
	}

	/** The answer to the prompt on screen: the permission request or the enable request. */
	private void answer(boolean yes) {
		if (prompt instanceof PermissionsRequest) {
			PermissionsRequest p = (PermissionsRequest) prompt;
			int[] results = new int[p.requestedPermissions.length];
			// A device asks about each requested permission on its own; here one answer grants or
			// denies all of them together.
			Arrays.fill(results, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
			if (yes) shadowOf(app).grantPermissions(p.requestedPermissions);
			top().onRequestPermissionsResult(p.requestCode, p.requestedPermissions, results);
		} else if (prompt instanceof Intent) {
			if (yes) adapter.enable();
			shadowOf(top()).receiveResult((Intent) prompt, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		} else {
			System.out.println("no prompt to answer");
		}
		prompt = null;
	}

	/** Lets the app and its threads run a while, doing the system's part. */
	private void settle() throws Exception {
		for (int i = 0; i < 30 && !activities.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			system();
			Thread.sleep(10);
		}
	}

	/** The system's part: the Bluetooth stack, the prompts, the services and the activities. */
	private void system() throws Exception {
		if (adapter.isEnabled() != enabled) {
			enabled = adapter.isEnabled();
			app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState()));
		}
		if (adapter.isDiscovering() != discovering) {
			discovering = adapter.isDiscovering();
			// Android also broadcasts ACTION_DISCOVERY_STARTED when discovery begins; none is sent
			// here. The bonded bike is the only device ever reported as found.
			if (!discovering) app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			else if (enabled) {
				System.out.println("found: " + bike.getName() + " " + bike.getAddress());
				app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bike));
			}
		}
		PermissionsRequest p = shadowOf(top()).getLastRequestedPermission();
		if (p != null && p != permission) {
			permission = p;
			prompt = p;
			System.out.println("prompt: allow " + String.join(", ", p.requestedPermissions) + "? (allow or deny)");
		}
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if (started.getComponent() == null) continue; // the billing binding
			Class<? extends Service> kind = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
			if (!services.containsKey(kind)) services.put(kind, Robolectric.buildService(kind, started).create());
			services.get(kind).withIntent(started).startCommand(0, ++startId);
			if (socket.isConnected())
				app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, bike));
		}
		if (services.values().removeIf(s -> { // a service that stopped itself is destroyed
			if (!shadowOf(s.get()).isStoppedBySelf()) return false;
			s.destroy();
			return true;
		})) plug();
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.getAction())) {
				prompt = started;
				System.out.println("prompt: turn Bluetooth on? (allow or deny)");
			} else if (started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
				activities.get(activities.size() - 1).pause().stop();
				activities.add(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup());
				System.out.println("opened: " + started.getComponent().getShortClassName());
			} else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
				System.out.println("started: " + started.getAction() + " " + (started.getDataString() != null ? started.getDataString() : started.getPackage()));
			}
		}
		int requested = top().getRequestedOrientation();
		if (requested != orientation) {
			orientation = requested;
			Configuration c = new Configuration(app.getResources().getConfiguration());
			// Only the two landscape values give a landscape configuration. Sensor or user
			// landscape, which a device would show in landscape, become portrait here.
			c.orientation = requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
					? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
			activities.get(activities.size() - 1).configurationChange(c);
		}
		if (top().isFinishing()) {
			System.out.println("finished: " + top().getClass().getSimpleName());
			activities.remove(activities.size() - 1).pause().stop().destroy();
		}
	}

	/** What the screen shows. */
	private void show() {
		Activity a = top();
		StringBuilder s = new StringBuilder("[" + a.getClass().getSimpleName() + "]");
		int main = app.getResources().getIdentifier("rapid", "id", app.getPackageName());
		View groups = a.findViewById(main);
		if (groups instanceof ViewGroup)
			for (int i = 1; i < ((ViewGroup) groups).getChildCount(); i++)
				if (((ViewGroup) groups).getChildAt(i).getVisibility() == View.VISIBLE)
					s.append(" group: ").append(name(((ViewGroup) groups).getChildAt(i)));
		System.out.println(s);
		texts(a.getWindow().getDecorView(), "  ");
		ListView list = (ListView) find(a.getWindow().getDecorView(), ListView.class::isInstance);
		for (int i = 0; list != null && list.isShown() && i < list.getCount(); i++)
			System.out.println("  item " + i + ": " + list.getItemAtPosition(i).toString().replace('\n', ' '));
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (; toasts < shown.size(); toasts++)
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.println("dialog:");
			texts(d.getWindow().getDecorView(), "  ");
		}
	}

	private void texts(View v, String indent) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
			System.out.println(indent + name(v) + ": " + ((TextView) v).getText().toString().replace('\n', ' '));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), indent);
	}

	private String name(View v) {
		return v.getId() > 0 && v.getId() >>> 24 == 0x7f ? app.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
	}

	/** The first view in the tree, depth first, that matches. */
	private static View find(View v, Predicate<View> match) {
		if (match.test(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), match);
			if (found != null) return found;
		}
		return null;
	}
}
