/*
 * Stand-in for the BlueBike unit, a device that can't be had here. It sits at the other end of the
 * RFCOMM socket (Robolectric's socket streams), prints each request it receives in hex and answers
 * it with the bytes of the next reply the user queued. It makes up no bytes of its own.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class BlueBikeUnit extends Thread {
	private final PipedInputStream requests;
	private final PipedOutputStream answers;
	private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();

	BlueBikeUnit(BluetoothSocket socket) {
		requests = shadowOf(socket).getOutputStreamSink();
		answers = shadowOf(socket).getInputStreamFeeder();
		setDaemon(true);
	}

	void reply(byte[] bytes) {
		replies.add(bytes);
	}

	@Override
	public void run() {
		byte[] buffer = new byte[64];
		while (true) {
			try {
				if (requests.available() == 0) {
					Thread.sleep(5);
					continue;
				}
				int n = requests.read(buffer);
				System.out.println("unit: request " + hex(buffer, n));
				answers.write(replies.take());
				answers.flush();
			} catch (Exception e) {
				System.out.println("unit: " + e.getMessage());
			}
		}
	}

	static String hex(byte[] bytes, int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) s.append(String.format(i == 0 ? "%02X" : " %02X", bytes[i]));
		return s.toString();
	}
}
