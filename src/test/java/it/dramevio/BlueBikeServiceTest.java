/*
 * Runs BlueBikeService against a Robolectric RFCOMM socket. The test reads the bytes the service
 * writes as requests and feeds replies into the socket's input side. A connection first sends two
 * setup requests, AT0 and AT8, whose replies decide the tmin, tmax and swi extras. It then loops
 * on frame requests, and each 21-byte reply that begins with 0 is broadcast as BLUEBIKE_DATA. The
 * remaining cases cover the failed connection and the three events that make a running service
 * stop itself.
 */
package it.dramevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The service at one end of the RFCOMM socket, the test at the other. */
@RunWith(RobolectricTestRunner.class)
public class BlueBikeServiceTest {
	private final Bench b = new Bench();
	private BluetoothSocket socket;
	private DataInputStream requests;
	private OutputStream replies;

	private ServiceController<BlueBikeService> start() throws Exception {
		// The test creates the socket before starting the service and relies on the service
		// getting this same socket from the shadowed device. That is why stopped resets the device
		// afterwards.
		socket = b.bike.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		requests = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		replies = shadowOf(socket).getInputStreamFeeder();
		return Robolectric.buildService(BlueBikeService.class,
				new Intent().putExtra(DevicesBlueBike.SER_KEY_BBIKE, b.bike)).create().startCommand(0, 1);
	}

	/** The next request, once it is there: the last writer may be a service that has ended. */
	private String request(int n) throws Exception {
		// Requests arrive asynchronously, so this waits up to about five seconds (500 polls of 10
		// ms) for n bytes before reading them all at once.
		for (int i = 0; i < 500 && requests.available() < n; i++) Thread.sleep(10);
		byte[] r = new byte[n];
		requests.readFully(r);
		return Bench.hex(r);
	}

	private ServiceController<BlueBikeService> streaming() throws Exception {
		// The default replies are an AT0 reply whose byte 1 is 0x20 and a 12-byte AT8 reply. The
		// first test shows they give tmin 2.5, tmax 1.25 and swi 1.
		return streaming(new byte[] {0, 0x20, 0, 0, 0, 0}, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, (byte) 0x80, 0x40, 0});
	}

	/** Started and answered AT0 and AT8 with these replies: it now asks for frames. */
	private ServiceController<BlueBikeService> streaming(byte[] at0, byte[] at8) throws Exception {
		ServiceController<BlueBikeService> c = start();
		// Each request is checked before its reply is written, so a reply never gets ahead of the
		// request it answers.
		assertEquals("AA 4D 55 00 4C", request(5));
		replies.write(at0);
		assertEquals("AA 88 55 87", request(4));
		replies.write(at8);
		assertEquals("AA D7 55 D6", request(4));
		return c;
	}

	/** The frames the service broadcasts from now on. */
	private List<Intent> frames() {
		List<Intent> frames = new ArrayList<>();
		b.app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				frames.add(intent);
			}
		}, new IntentFilter(BlueBikeService.BLUEBIKE_DATA), Context.RECEIVER_NOT_EXPORTED);
		return frames;
	}

	/** Stopped and destroyed with its socket closed; the next connection gets a fresh socket, as on a device. */
	private void stopped(ServiceController<BlueBikeService> c) throws InterruptedException {
		// Polls up to about two seconds for stopSelf, since the service ends on its own. After
		// destroy, the socket must no longer be connected.
		for (int i = 0; i < 200 && !shadowOf(c.get()).isStoppedBySelf(); i++) Thread.sleep(10);
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
		assertFalse(socket.isConnected());
		ShadowBluetoothDevice.reset();
	}

	@Test
	public void requestsSetupThenStreamsFramesStartingWith00() throws Exception {
		List<Intent> frames = frames();
		ServiceController<BlueBikeService> c = streaming();
		assertEquals("Connected to: BlueBike OK", Bench.toast());
		byte[] frame = Bench.data(1, 0x2E, 2, 0xE0);
		// A frame whose first byte is 1 is answered with another frame request but is not
		// broadcast. The final list size of 1 proves this.
		frame[0] = 1;
		replies.write(frame);
		assertEquals("AA D7 55 D6", request(4));
		frame[0] = 0;
		// Writing the frame in parts of 10 and 11 bytes checks that the service collects all 21
		// bytes before acting on them.
		replies.write(frame, 0, 10);
		replies.write(frame, 10, 11);
		assertEquals("AA D7 55 D6", request(4));
		// The broadcast is delivered on the main looper, so the looper is idled before the list is
		// read.
		Bench.idle();
		assertEquals(1, frames.size());
		assertEquals(0x2E, frames.get(0).getByteArrayExtra("bluebikedata")[1]);
		assertEquals(2.5, frames.get(0).getDoubleExtra("bluebiketmin", 0), 0);
		assertEquals(1.25, frames.get(0).getDoubleExtra("bluebiketmax", 0), 0);
		assertEquals(1, frames.get(0).getByteExtra("bluebikeswi", (byte) 0));
		c.destroy();
	}

	/** The first frame broadcast after AT0 and AT8 got these replies. */
	private Intent firstFrame(byte[] at0, byte[] at8) throws Exception {
		List<Intent> frames = frames();
		ServiceController<BlueBikeService> c = streaming(at0, at8);
		replies.write(Bench.data());
		assertEquals("AA D7 55 D6", request(4));
		Bench.idle();
		c.destroy();
		// Destroying the service before reading means only the frame already delivered is counted.
		return frames.get(0);
	}

	@Test
	public void byte1Of0x90Expects13BytesAfterAT8() throws Exception {
		Intent frame = firstFrame(new byte[] {0, (byte) 0x90, 0, 0, 0, 0},
				new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 0x0A, 0x40, (byte) 0x80, 0});
		// With byte 1 of the AT0 reply at 0x90, the service reads a 13-byte AT8 reply. The results
		// come out opposite to the default case: tmin 1.25 and tmax 2.5.
		assertEquals(1.25, frame.getDoubleExtra("bluebiketmin", 0), 0);
		assertEquals(2.5, frame.getDoubleExtra("bluebiketmax", 0), 0);
	}

	@Test
	public void repliesLongerThanExpectedAreReadUpToTheirLength() throws Exception {
		Intent frame = firstFrame(new byte[] {0, 0x20, 0, 0, 0, 0, 7},
				new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, (byte) 0x80, 0x40, 0, 7});
		// The AT0 reply carries an extra seventh byte and the AT8 reply an extra thirteenth byte.
		// The values, and the frame read after them, still match the default case.
		assertEquals(2.5, frame.getDoubleExtra("bluebiketmin", 0), 0);
		assertEquals(1.25, frame.getDoubleExtra("bluebiketmax", 0), 0);
		assertEquals(1, frame.getByteExtra("bluebikeswi", (byte) 0));
	}

	@Test
	public void aFailedConnectionClearsTheDeviceAndStops() throws Exception {
		// A device name is stored so the test can see the failure path reset it to an empty
		// string.
		b.app.getSharedPreferences("connected", 0).edit().putString("BLUEBIKE", "BlueBike").commit();
		b.bike.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		// The socket above was created and closed before the service started, and this is the
		// setup under which its connection attempt must fail.
		ServiceController<BlueBikeService> c = start();
		assertEquals("Connection to: BlueBike failed.", Bench.toast());
		assertEquals("", b.app.getSharedPreferences("connected", 0).getString("BLUEBIKE", null));
		stopped(c);
		// A null intent takes the same failure path and toasts "null" as the device name.
		c = Robolectric.buildService(BlueBikeService.class, null).create().startCommand(0, 2);
		assertEquals("Connection to: null failed.", Bench.toast());
		stopped(c);
	}

	@Test
	public void endsOnBluetoothOffOnDisconnectAndOnALostBond() throws Exception {
		ServiceController<BlueBikeService> c = streaming();
		// Each of the three triggers runs on a fresh streaming service: Bluetooth switched off, an
		// ACL disconnect, and a lost bond.
		b.adapter.disable();
		b.send(BluetoothAdapter.ACTION_STATE_CHANGED);
		stopped(c);
		b.adapter.enable();
		c = streaming();
		b.send(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		stopped(c);
		c = streaming();
		// No broadcast accompanies the lost bond; the service must notice the bond state change on
		// its own.
		shadowOf(b.bike).setBondState(BluetoothDevice.BOND_NONE);
		stopped(c);
	}
}
