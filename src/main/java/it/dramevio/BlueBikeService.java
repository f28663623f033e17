/*
 * Background service that opens an RFCOMM socket, using the standard Serial Port Profile UUID, to
 * the Bluetooth device passed in its start intent, and streams that device's replies as
 * broadcasts. onCreate registers the receiver and opens the "connected" preferences that terminate
 * writes to, so it must run before any terminate call. onStartCommand connects and starts a reader
 * thread. That thread sends two setup requests and keeps values from their replies, then keeps
 * requesting 21-byte frames. Each frame whose first byte is 0 is broadcast under BLUEBIKE_DATA.
 * The volatile go flag, shared by the thread, terminate and onDestroy, stops the loop.
 */
package it.dramevio;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BlueBikeService extends Service {
	private BluetoothDevice mmDevice;
	private BluetoothSocket mmSocket;
	private InputStream input;
	private OutputStream output;
	/**
	 * The reader thread checks this on every loop pass, and other threads clear it, hence
	 * volatile.
	 */
	volatile boolean go=true;
	/**
	 * Set when registering the receiver fails; onStartCommand then stops at once, and onDestroy
	 * skips unregistering.
	 */
	boolean eccezione=false;
	public static final String BLUEBIKE_DATA="BlueBikeData";
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	/**
	 * Called from the main thread, the receiver and the reader thread alike; it clears the
	 * BLUEBIKE entry in the "connected" preferences before stopping the service.
	 */
	public void terminate() {
		go=false;
    	editor.putString("BLUEBIKE", "");
    	editor.commit();
        stopSelf();
	}
	
	@Override
	public void onCreate() {
		try{
			IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
			IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			IntentFilter filter4 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			IntentFilter filter5 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(bReceiver, filter1);
			registerReceiver(bReceiver, filter2);
			registerReceiver(bReceiver, filter3);
			registerReceiver(bReceiver, filter4);
			registerReceiver(bReceiver, filter5);
		} catch(Exception e) {
			eccezione=true;
		}
		prefs=getSharedPreferences("connected", MODE_PRIVATE);
		editor = prefs.edit();
	}

	final BroadcastReceiver bReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			BluetoothDevice bd=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			}
			else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) terminate();
			}
			else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			}
			else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				// A disconnect is matched to this device by name, not by address. A device without a
				// name matches another without one.
				if(mmDevice!=null && TextUtils.equals(mmDevice.getName(), bd.getName())) terminate();
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		// Every path returns START_STICKY, including the failure paths that have already called
		// terminate.
		if(eccezione) {
			Toast.makeText(this, "CONNECTION ERROR", Toast.LENGTH_SHORT).show();
			terminate();
			return START_STICKY;
		}
    	try {
            mmDevice = intent.getParcelableExtra(DevicesBlueBike.SER_KEY_BBIKE);
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		}
		catch(Exception e) {
			// A restart by the system brings no intent, and so no device.
			Toast.makeText(this, "Connection to: "+(mmDevice==null ? null : mmDevice.getName())+" failed.", Toast.LENGTH_SHORT).show();
			terminate();
			return START_STICKY;
		}
		try {
			mmSocket.connect();
        } catch (IOException e) {
        	Toast.makeText(this, "Connection to: "+mmDevice.getName()+" failed.", Toast.LENGTH_SHORT).show();
        	terminate();
			return START_STICKY;
        }
    	Toast.makeText(this, "Connected to: "+mmDevice.getName()+" OK", Toast.LENGTH_SHORT).show();
    	go=true;
    	try {
			input = mmSocket.getInputStream();
			output = mmSocket.getOutputStream();
			new Thread(new Runnable() {
				@Override
				public void run() {
					int i;
					int dim=21;
					byte[] buffer = new byte[dim];
					Intent intent = new Intent();
					int bytes = 0;
					int l=12;
					byte Switch=0;
					double Tmin=0;
					double Tmax=0;
					try {
						byte[] request0 = new byte[5]; //REQUEST AT0
						request0[0]=-86;
						request0[1]=77;
						request0[2]=85;
						request0[3]=0;
						request0[4]=76;
						output.write(request0);
						// Reads accumulate until 6 or more bytes have arrived. Byte 1 of this reply, read
						// unsigned, sets l, the reply length expected for the next request, to 12,
						// 13 or 14.
						while (bytes < 6) {
							i=input.read(buffer, bytes, dim-bytes);
							bytes+=i;
							if (bytes >= 6) {
								if ((buffer[1]&0xFF) < 128) {
									l = 12;
								} else {
									if ((buffer[1]&0xFF) < 191) {
										l = 13;
									} else {
										l = 14;
									}
								}
								// Switch is bit 5 of byte 1. A byte 1 of 0xC0 (192) gives l = 14
								// and Switch = 0, and 0xA0 (160) gives l = 13 and Switch = 1.
								Switch=(byte)((buffer[1]>>5)&1);
							}
						}
						byte[] request8 = new byte[4]; //REQUEST AT8
						request8[0]=-86;
						request8[1]=-120;
						request8[2]=85;
						request8[3]=-121;
						output.write(request8);
						// The count restarts so that the second reply is read from the start of
						// the buffer, over the first one.
						bytes = 0; 
						// Once l bytes have arrived, the bytes at l-3 and l-2 are read unsigned and
						// scaled to 0–5; bytes past l are dropped. Example: 128 gives 5*128/256 = 2.5.
						while (bytes < l) {
							i=input.read(buffer, bytes, dim-bytes);
							bytes+=i;
							if (bytes >= l) {
								Tmin=5.0*(buffer[l-3]&0xFF)/256;
								Tmax=5.0*(buffer[l-2]&0xFF)/256;
							}
						}
						byte[] request7 = new byte[4]; //REQUEST AT7
						request7[0]=-86;
						request7[1]=-41;
						request7[2]=85;
						request7[3]=-42;
						boolean req=true;
						bytes=0;
						// Each pass checks the bond first. It sends the frame request only after
						// the previous frame is complete (req), then appends whatever has arrived
						// to the buffer at offset bytes.
						while(go) {
							// If the device is neither bonded nor bonding, the loop ends and the
							// service stops without going through terminate, so the preference
							// entry is left as it was.
							if(mmDevice.getBondState()!=BluetoothDevice.BOND_BONDED && mmDevice.getBondState()!=BluetoothDevice.BOND_BONDING) {
								go=false;
								stopSelf();
								return;
							}
							if(req) {
								output.write(request7);
								req=false;
							}
							if(input.available()>0) {
								bytes += input.read(buffer, bytes, dim-bytes);
								// Only a full 21-byte frame is handled. A frame whose first byte
								// is not 0 is dropped, but the count is still reset and a new
								// request is sent.
								if(bytes==dim) {
									if(buffer[0]==0) {
										intent.setAction(BLUEBIKE_DATA);
										intent.putExtra("bluebikedata",buffer);
										intent.putExtra("bluebiketmin", Tmin);
										intent.putExtra("bluebiketmax", Tmax);
										intent.putExtra("bluebikeswi", Switch);
										// The same intent and buffer are reused for every
										// broadcast, and Tmin, Tmax and Switch from the setup
										// replies are attached each time.
										sendBroadcast(intent);
									}
									bytes=0;
									req=true;
								}
								Thread.sleep(100);
							}
						}
					} catch(Exception e) {
						// Any exception in the thread, such as a failed read or write, ends the
						// service through terminate.
						terminate();
					}
				}
			}).start();
		} catch (IOException e) {
			terminate();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() { 
		// Clearing go makes the reader thread leave its loop on the next pass. The receiver and
		// the socket are released.
		go=false;
		if(!eccezione) unregisterReceiver(bReceiver);
		try {
			if(mmSocket!=null) mmSocket.close();
		} catch (IOException e) {
		}
		super.onDestroy(); 
	}

	@Override 
	public IBinder onBind(Intent intent) {
		return null; 
	} 
}
