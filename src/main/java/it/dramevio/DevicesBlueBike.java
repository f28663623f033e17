/*
 * Hosts the Bluetooth telemetry screen. The user turns the adapter on or off and either lists
 * bonded devices or runs discovery. Picking a row, or discovery finding an already bonded device,
 * starts BlueBikeService with that device; bReceiver then tracks the ACL connection, and
 * activityReceiver turns each BLUEBIKE_DATA frame into text, bars, LEDs and chart points. A trial
 * lock, shared by activityReceiver and activityHandlerBilling, starts a clock on the first frame
 * while no purchase is confirmed, hides the data panels 180000 ms later, stores that lock time in
 * preferences and lifts the lock 3600000 ms afterwards. onResume reloads the stored device name,
 * re-reads Bluetooth state, applies the orientation held in or and starts a purchase check.
 */
package it.dramevio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.ArrayList;
import java.util.Set;

public class DevicesBlueBike extends Activity {
	/**
	 * Request code for the system enable-Bluetooth activity started in on(); onActivityResult acts
	 * only when it sees this code.
	 */
	private final static int REQUEST_ENABLE_BT = 1;

	/**
	 * Extras key under which the chosen BluetoothDevice is put into the Intent that starts
	 * BlueBikeService.
	 */
	public final static String SER_KEY_BBIKE = "it.racetime.bluebike";
	public static final int MESSAGE = 22;
	/**
	 * Message codes for the handlers; activityHandlerBilling reacts to MESSAGE_CHECKPURCHASED and
	 * MESSAGE_ERROR and ignores any other code.
	 */
	public static final int MESSAGE_CHECK = 1022;
	public static final int MESSAGE_ACTIVE = 1023;
	public static final int MESSAGE_BUY = 1024;
	public static final int MESSAGE_ERROR = 1025;
	public static final int MESSAGE_PURCHASED = 1026;
	public static final int MESSAGE_NOTPURCHASED = 1027;
	public static final int MESSAGE_CHECKPURCHASED = 1028;
	
	/**
	 * Text views written by activityReceiver from frame bytes: tvCharge from byte 3, tvRow from
	 * byte 4, tvInj from byte 5, tvAnt from byte 6 and tvSwitch from byte 9. tvSbloccato and
	 * tv3minuti swap visibility with btBuy according to the purchase state.
	 */
	private TextView text, messages, connected, tvSwitch, tvAnt, tvInj, tvCharge, tvRow, tvLambda1, tvLambda2, tvLambdaVera, tvAcc, tvSbloccato, tv3minuti;
	private Button onBtn, offBtn, listBtn, findBtn, btBuy;
	private BluetoothAdapter myBluetoothAdapter;
	/**
	 * Filled by list(); while paired is true, list positions index the array form of this set.
	 */
	private Set<BluetoothDevice> pairedDevices;
	/**
	 * Devices reported by discovery, in the order they were found; while paired is false, row
	 * positions in BTArrayAdapter match indexes here, because ACTION_FOUND adds to both together.
	 */
	private ArrayList<BluetoothDevice> newDevices;
	private ListView myListView;
	private ArrayAdapter<String> BTArrayAdapter;
	/**
	 * Name of the device handed to BlueBikeService; an empty string means none. onResume reloads
	 * it from the "BLUEBIKE" preference that bReceiver writes.
	 */
	private String connectedDevice;
	
	/**
	 * Chart feeds from activityReceiver: grafico1 rpm, grafico2 the byte 7 percentage, grafico3
	 * gear, grafico4 byte 14, grafico5 byte 15, and graficoLambda the lambda value.
	 */
	private GraficoContinuo grafico1, grafico2, grafico3, grafico4, grafico5, graficoLambda;
	private Rpm rpmView;
	private Barra barraLambda, barraLambda2, barraLambdaVera, barraAcc;
	private TextView tvRpm, tvGear, tvStatus;	
	/**
	 * prefs ("connected") holds the connected device name under BLUEBIKE; prefs_lock
	 * ("start_lock") holds lock_time, so a trial lock persists across activity restarts.
	 */
	private SharedPreferences prefs, prefs_lock;
	private SharedPreferences.Editor editor, editor_lock;
	/**
	 * paired selects which collection list rows index: pairedDevices when true, newDevices when
	 * false. setLambda remembers which setPerc mode barraLambdaVera was last given.
	 */
	private boolean paired=false, setLambda;
	/**
	 * Requested orientation: 0 portrait, 1 landscape, 2 reverse portrait, 3 reverse landscape.
	 * onResume loads it from the ORIENTATION extra and ruota() cycles it.
	 */
	private int or=0;
	private LinearLayout footer, header, gruppoDati, barraDati;
	/**
	 * Panel groups the navigation methods swap between by setting one visible and the others GONE.
	 */
	private ScrollView gruppoInfo, gruppoConn, gruppoLocked,gruppoGrafici;
	private RelativeLayout gruppoMain;
	private Led ledShift, ledQuick;
	private InAppService inapp;
	/**
	 * Becomes true when inapp.checkPurchased succeeds in activityHandlerBilling; while it is
	 * false, activityReceiver runs the trial clock on every frame.
	 */
	private boolean activated = false;
	/**
	 * Starts true. activityHandlerBilling clears it when no lock_time is stored or the stored one
	 * is more than an hour old; the trial clock sets it again after 180000 ms.
	 */
	private boolean locked = true;
	/**
	 * Wall-clock millis of the first frame received while not activated; 0 means the trial clock
	 * has not started. Unlocking after the hour resets it to 0.
	 */
	private long start_connection = 0;
	/**
	 * Cleared at the start of onResume and set once onResume has run to its end.
	 */
	public boolean finish_resume = false;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Public key that the LicenseChecker built in rapid() uses to verify license responses.
	 */
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
	/**
	 * Reference to the most recent purchase-check thread; each checkPurchased() call replaces it
	 * with a new one.
	 */
	private CheckPurchasedThread checkPurchasedThread;

	/**
	 * Built with the no-argument Handler constructor during field initialisation, so it runs on
	 * the thread that created the activity and may change views from openRapid.
	 */
	public Handler activityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message code 1004 switches to the data panel; every other code is ignored.
			if (msg.what == 1004) {
				openRapid();
			}
		}
	};

	/**
	 * Purchase-state handler. On MESSAGE_CHECKPURCHASED it queries inapp.checkPurchased on its own
	 * thread and then updates both the unlock widgets and the trial lock.
	 */
	public Handler activityHandlerBilling = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			 switch (msg.what) {
			case MESSAGE_CHECKPURCHASED:
				// A confirmed purchase unlocks for good within this activity: activated stops the
				// receiver's trial clock, and the buy button and the three-minute notice are
				// hidden.
				if (inapp.checkPurchased(getPackageName(),
						getApplicationContext())) {
					activated = true;
					locked = false;
					tvSbloccato.setVisibility(View.VISIBLE);
					btBuy.setVisibility(View.GONE);
					tv3minuti.setVisibility(View.GONE);
				} else {
					activated = false;
					tvSbloccato.setVisibility(View.GONE);
					btBuy.setVisibility(View.VISIBLE);
					tv3minuti.setVisibility(View.VISIBLE);
					
					// Not purchased and currently unlocked: with the clock not yet started
					// (start_connection 0) nothing changes; otherwise it locks once more than
					// 180000 ms have passed. Example: first frame at 1,000,000 and check at
					// 1,190,000 gives 190,000 > 180,000, so the lock applies.
					if (locked==false) {
						
						if (start_connection==0) {
							
							locked = false;
							
						} else {
							if ((System.currentTimeMillis() - start_connection) > 180000) { //scaduti i 3 minuti
								locked = true;
								// commit() writes synchronously, so the lock time is already
								// stored when the receiver or a later check reads it back.
								editor_lock.putLong("lock_time",System.currentTimeMillis());
								editor_lock.commit();
								gruppoConn.setVisibility(View.GONE);
								gruppoDati.setVisibility(View.GONE);
								gruppoInfo.setVisibility(View.GONE);
								gruppoLocked.setVisibility(View.VISIBLE);
								gruppoGrafici.setVisibility(View.GONE);
								
							} 
								
						}
						
					} else {
						// Currently locked: once more than 3600000 ms have passed since lock_time,
						// it unlocks, restarts the trial clock and shows the info panel. With no
						// stored time (0), it unlocks at once; that is how the initial locked=true
						// is cleared on the first check.
						long time_locked = prefs_lock.getLong("lock_time", 0);
						long now = System.currentTimeMillis();
						if(time_locked!=0) {
							if ((now-time_locked) > 3600000 ) { // 60 min 
								locked=false;
								start_connection = 0;
								gruppoDati.setVisibility(View.GONE);
								gruppoGrafici.setVisibility(View.GONE);
								gruppoInfo.setVisibility(View.VISIBLE);
								gruppoLocked.setVisibility(View.GONE);
								gruppoConn.setVisibility(View.GONE);
							
							}
						} else {
							locked=false;
							start_connection = 0;
						}
					
					}
					
				}

				break;
			// A failed check only clears activated; locked and the visible panels stay as they
			// were.
			case MESSAGE_ERROR:
				activated = false;
				break;
			}
			 
			
		}
	};

	// Receiver dei dati "BlueBikeData"
	private BroadcastReceiver activityReceiver = new BroadcastReceiver() { // RICEZIONE
																			// EVENTI
																			// DA
																			// BT
		byte[] buffer;
		// These fields live as long as the receiver, so rpm, lambda and the captured calibration
		// values carry over from one broadcast to the next.
		short rpm=0;
		double tmin=-1, tmax=-1, value;
		byte swi=-1;
		int inj=0;
		double lambda=0;
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Preleva il buffer dati
			buffer = intent.getByteArrayExtra("bluebikedata");
			// The frame is read up to index 18, so it must hold at least 19 bytes; shorter or
			// missing buffers are dropped before the trial clock runs.
			if (buffer == null || buffer.length < 19)
				return;
			
			// Same trial logic as activityHandlerBilling, with three differences: expiry returns
			// before this frame is displayed; the hourly unlock shows the connection panel rather
			// than the info panel; and a locked state with no stored lock_time is left unchanged
			// here.
			if (!activated) {
				// The trial is timed from the first data frame, not from the Bluetooth connection.
				if (start_connection==0) {
					start_connection = System.currentTimeMillis();
				} else {
					if (locked==false) { 
						// Example: start_connection 5,000 and a frame at 185,001 gives 180,001 >
						// 180,000, so this frame hides the data and charts and shows the locked
						// panel.
						if ((System.currentTimeMillis() - start_connection) > 180000) { //scaduti i 3 minuti
							locked = true;
							editor_lock.putLong("lock_time",System.currentTimeMillis());
							editor_lock.commit();
							gruppoConn.setVisibility(View.GONE);
							gruppoDati.setVisibility(View.GONE);
							gruppoInfo.setVisibility(View.GONE);
							gruppoLocked.setVisibility(View.VISIBLE);
							gruppoGrafici.setVisibility(View.GONE);
							return;
						} 
							
					} else {
						long time_locked = prefs_lock.getLong("lock_time", 0);
						long now = System.currentTimeMillis();
						if(time_locked!=0) {
							// Example: lock_time 10,000,000 and now 13,600,001 gives 3,600,001 >
							// 3,600,000, so the lock lifts and the next frame restarts the trial
							// clock.
							if ((now-time_locked) > 3600000 ) { // 60 min 
								locked=false;
								start_connection = 0;
								gruppoDati.setVisibility(View.GONE);
								gruppoGrafici.setVisibility(View.GONE);
								gruppoInfo.setVisibility(View.GONE);
								gruppoLocked.setVisibility(View.GONE);
								gruppoConn.setVisibility(View.VISIBLE);
							
							}
						}
					
					}
				}
			
			}
			
			// The calibration range is captured once: tmin and tmax start at -1 and are read only
			// while negative, so extras on later broadcasts are ignored. If the extras are absent,
			// the defaults give 0 and 5.
			if (tmin < 0)
				tmin = intent.getDoubleExtra("bluebiketmin", 0);
			if (tmax < 0)
				tmax = intent.getDoubleExtra("bluebiketmax", 5);
			// swi is re-read on each frame while it is below 1, so a frame that reports 0 is
			// retried until a positive value arrives.
			if (swi < 1)
				swi = intent.getByteExtra("bluebikeswi", (byte)0);
			
			// A zero in byte 0 marks a frame to display; other frames still advance the trial
			// clock above but update no widgets.
			if (buffer[0] == 0) { // da controllo dati corretti
				tvCharge.setText("" + (buffer[3]&0xFF));
				tvRow.setText("" + (buffer[4]&0xFF));
				// Byte 5 is offset by 100: 112 shows "+12%", 95 shows "-5%", and 100 shows "0%"
				// with no sign.
				inj = (buffer[5]&0xFF)-100;
				if (inj>0)
					tvInj.setText("+"+inj+"%");
				else
					tvInj.setText(""+inj+"%");
				// Byte 6 gives (b - 40) / 2, rounded to one decimal: 105 gives 65 / 2 = 32.5,
				// shown as "32.5°".
				tvAnt.setText(""+(Math.round((((buffer[6]&0xFF)-40)/2.0)*10.0)/10.0)+"°");
				// Big-endian signed 16-bit value from bytes 1 and 2. The mask stops byte 2 from
				// sign-extending over the high byte. Example: 0x1F and 0x40 give 0x1F40 = 8000.
				rpm = (short)(buffer[1] << 8 | (buffer[2] & 0xff));
				
				rpmView.setRpm(rpm);
				tvRpm.setText("" + rpm);
				grafico1.addPoint(System.currentTimeMillis(), rpm);
					
				// Byte 16 is read signed: 0 or below shows N and plots 0, and 1 to 6 are shown and
				// plotted as they are. Anything above 6 changes neither the label nor the chart.
				if( (buffer[16])<=0) { //gear
					tvGear.setText("N");
					grafico3.addPoint(System.currentTimeMillis(), 0.0);
				}
				else if((buffer[16])<=6) {
					tvGear.setText(""+buffer[16]);
					grafico3.addPoint(System.currentTimeMillis(), buffer[16]);
				}
				
				
				// setLambda makes setPerc(true) run only once after a new device is selected or a
				// frame with byte 18 set, instead of on every frame.
				if (buffer[18]==0) {
					
					if (setLambda) {
		             	barraLambdaVera.setPerc(true);
		             	setLambda=false;
		             }
					
					// With byte 18 zero, lambda comes from byte 10 doubled: 45 gives 90.0.
					lambda = (buffer[10]&0xFF)*100.0/50.0;
					
					
				} else {
					
					if (!setLambda) {
	             		barraLambdaVera.setPerc(false);
	             		setLambda=true;
	             	}
						
					// Otherwise byte 18 is taken in tenths unless it is 80 or below, in which case
					// 80.0 is used: 120 gives 12.0 and 50 gives 80.0.
					if ((buffer[18]&0xFF) <= 80)
						lambda = 80.0;
					else
						lambda = (buffer[18]&0xFF)/10.0;
					
				} 
				
				barraLambdaVera.setValue((float)lambda);
				// The chart takes an int, so the fraction is dropped: 12.5 plots as 12.
				graficoLambda.addPoint(System.currentTimeMillis(), (int)lambda);
				
			    // Byte 7 maps onto 0..5: 128 gives 128 * 5 / 256 = 2.5. Scaled into the tmin..tmax
			    // range, with tmin 0.5 and tmax 4.5 this gives (2.0 / 4.0) * 100 = 50. Readings
			    // outside the range give values below 0 or above 100.
			    value = ((buffer[7]&0xFF))*5.0 / 256;
	
			    barraLambda.setValue((int) ((value - tmin) / (tmax - tmin) * 100.0));
				grafico2.addPoint(System.currentTimeMillis(), (int)((value - tmin) / (tmax - tmin) * 100.0));
				// Bytes 14 and 15 go unscaled (0 to 255) to their bars and charts.
				barraLambda2.setValue((buffer[14]&0xFF));
	
				grafico4.addPoint(System.currentTimeMillis(), (buffer[14]&0xFF));
				barraAcc.setValue((buffer[15]&0xFF));
				grafico5.addPoint(System.currentTimeMillis(), (buffer[15]&0xFF));
				
				// swi 0 shows "-". Otherwise byte 9 at 240 or more reads "map 1", at 10 or less
				// "map 2", and anything from 11 to 239 "map ?".
				if (swi==0)
					tvSwitch.setText("-");
				else if((buffer[9]&0xFF) >= 240)
					tvSwitch.setText("map 1");
				else if((buffer[9]&0xFF) <= 10)
					tvSwitch.setText("map 2");
				else
					tvSwitch.setText("map ?");
	
				// Byte 8 below 10 puts ledShift in status 2; 10 or more gives status 1.
				if((buffer[8]&0xFF) < 10)
					ledShift.setStatus(2);
				else
					ledShift.setStatus(1);
					
				
				// Bit 5 of byte 17 (mask 0x20) drives ledQuick. The shift of the signed byte still
				// leaves that bit at position 0, so 0xA0 gives status 2 and 0x80 gives status 1.
				if(((buffer[17] >> 5) & 0x1)==1) {
					ledQuick.setStatus(2);
				} else {
					ledQuick.setStatus(1);
				}
				
				// SE VISIBILI AGGIORNO DATI
				if (gruppoGrafici.getVisibility()==View.VISIBLE) {
					grafico1.invalidate();
					grafico2.invalidate();
					graficoLambda.invalidate();
					grafico3.invalidate();
					grafico4.invalidate();
					grafico5.invalidate();
				} else if (gruppoDati.getVisibility()==View.VISIBLE) {
					barraAcc.invalidate();
					barraLambda.invalidate();
					barraLambda2.invalidate();
					barraLambdaVera.invalidate();
					ledQuick.invalidate();
					ledShift.invalidate();
					rpmView.invalidate();
				}
				
			} // controllo corretta acquisizione
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView must come first, because every findViewById below depends on the rapid
		// layout being inflated.
		setContentView(R.layout.rapid);

		// setPackage makes the bind intent explicit, which bindService requires from Android 5.0
		// on. inapp receives the service connection and is later used for purchase checks and the
		// buy intent.
		inapp = new InAppService();
		Intent serviceIntent = new Intent(
		        "com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		getApplicationContext().bindService(serviceIntent, inapp,
				Context.BIND_AUTO_CREATE);
		
		text = (TextView) findViewById(R.id.textR);
		messages = (TextView) findViewById(R.id.messagesR);
		connected = (TextView) findViewById(R.id.connectedR);
		onBtn = (Button) findViewById(R.id.turnOnR);
		offBtn = (Button) findViewById(R.id.turnOffR);
		listBtn = (Button) findViewById(R.id.pairedR);
		findBtn = (Button) findViewById(R.id.searchR);
		myListView = (ListView) findViewById(R.id.listView1R);
		tvSwitch = (TextView)findViewById(R.id.tvInj);
		tvAnt = (TextView)findViewById(R.id.dcinjinfval);
		tvInj = (TextView)findViewById(R.id.dcinjsupval);
		tvCharge = (TextView)findViewById(R.id.tvCharge);
		tvRow = (TextView)findViewById(R.id.tvRow);
		tvLambdaVera = (TextView)findViewById(R.id.lambdaVeraTitle);
		tvLambda1 = (TextView)findViewById(R.id.lambdaTitle);
		tvLambda2 = (TextView)findViewById(R.id.lambdaTitle2);
		tvAcc = (TextView)findViewById(R.id.accTitle);
		tvSbloccato = (TextView)findViewById(R.id.testosbloccato);
		tv3minuti = (TextView)findViewById(R.id.testo3minuti);
		btBuy = (Button)findViewById(R.id.unlock);
		rpmView = (Rpm) findViewById(R.id.rpmRapid);
		barraLambdaVera = (Barra)findViewById(R.id.barraLambdaVera); 
		// barraLambdaVera is set up with its fixed parameters and starts at 80, the same floor
		// used for byte 18 values in the receiver.
		barraLambdaVera.noPerc(200, 80);
		barraLambdaVera.setUnit("");
		barraLambdaVera.setValue(80);
		// Starting true means the first frame whose byte 18 is zero calls setPerc(true) on
		// barraLambdaVera.
		setLambda=true;
		barraLambda = (Barra)findViewById(R.id.barraLambda); 
		barraLambda.setValue(0);
		barraLambda2 = (Barra)findViewById(R.id.barraLambda2);
		barraLambda2.setValue(0);
		barraAcc = (Barra)findViewById(R.id.barraAcc);
		barraAcc.setValue(0);
		
		tvRpm = (TextView) findViewById(R.id.rpmValue); 
		tvRpm.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/digital.ttf")); 
		tvGear = (TextView) findViewById(R.id.gearValue);
		tvGear.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/digital.ttf")); 
		tvStatus = (TextView) findViewById(R.id.tvAnt); 
		footer = (LinearLayout) findViewById(R.id.footerRapid); 
		header = (LinearLayout) findViewById(R.id.headerRapid);
		barraDati = (LinearLayout) findViewById(R.id.barraDati);
		
		gruppoConn = (ScrollView) findViewById(R.id.connectionLayout);
		gruppoInfo = (ScrollView) findViewById(R.id.infoLayout);
		gruppoGrafici = (ScrollView) findViewById(R.id.gruppoGrafici);
		gruppoDati = (LinearLayout) findViewById(R.id.gruppoDati);
		gruppoMain = (RelativeLayout) findViewById(R.id.rapid); 
		gruppoLocked = (ScrollView) findViewById(R.id.lockedLayout); 
		
		grafico1 = (GraficoContinuo) findViewById(R.id.grafico1);
		grafico2 = (GraficoContinuo) findViewById(R.id.grafico2);
		graficoLambda = (GraficoContinuo) findViewById(R.id.graficoLambda);
		grafico3 = (GraficoContinuo) findViewById(R.id.grafico3);
		grafico4 = (GraficoContinuo) findViewById(R.id.grafico4);
		grafico5 = (GraficoContinuo) findViewById(R.id.grafico5);
		ledShift = (Led) findViewById(R.id.sens1val);
		ledQuick = (Led) findViewById(R.id.sens2val);

		// The y ranges fit what the receiver plots: rpm up to 18000, percentages and raw 0 to 255
		// bytes on 100-unit charts, and gears 0 to 6 on a 7-unit chart.
		grafico1.setMaxY(18000);
		grafico1.setSezione(3000);
		grafico1.displayVal(true);
		grafico1.setUnit("");
		grafico1.setTitolo("RPM");

		grafico2.setMaxY(100);
		grafico2.setSezione(25);
		grafico2.displayVal(true);
		grafico2.setUnit("%");
		grafico2.setTitolo("TPS");
		
		graficoLambda.setMaxY(100);
		graficoLambda.setSezione(25);
		graficoLambda.displayVal(true);
		graficoLambda.setUnit("%");
		graficoLambda.setTitolo("LAMBDA");

		grafico3.setMaxY(7);
		grafico3.setSezione(1);
		grafico3.displayVal(true);
		grafico3.setUnit("");
		grafico3.setTitolo("GEAR");

		grafico4.setMaxY(100);
		grafico4.setSezione(25);
		grafico4.displayVal(true);
		grafico4.setUnit("% SUP");
		grafico4.setTitolo("DC INJ");
		
		grafico5.setMaxY(100);
		grafico5.setDoppio(true);
		grafico5.setSezione(25);
		grafico5.displayVal(true);
		grafico5.setUnit("% INF");
		grafico5.setTitolo("");

		TextView tx = (TextView) findViewById(R.id.testo);
		tx.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/racer.ttf"));

		tx = (TextView) findViewById(R.id.testo2);
		tx.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/racer.ttf"));

		// Memorizza il bluebike corrente
		prefs = getSharedPreferences("connected", Context.MODE_PRIVATE);
		// BLUEBIKE is cleared on every creation, so a name left over from an earlier run cannot
		// make onResume show the connected panel; bReceiver sets it again on ACL_CONNECTED.
		editor = prefs.edit();
		editor.putString("BLUEBIKE", "");
		editor.commit();
		prefs_lock = getSharedPreferences("start_lock", Context.MODE_PRIVATE);

		editor_lock = prefs_lock.edit();
		
		// Created before bReceiver is registered, because ACTION_FOUND appends to it.
		newDevices = new ArrayList<BluetoothDevice>();

		onBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				on(v);
			}
		});

		offBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				off(v);
			}
		});

		listBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				list(v);
			}
		});

		findBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				find(v);
			}
		});

		// Sets a listener for the ListView (necessario per rendere l'elenco
		// cliccabile)
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Called when a ListView item is clicked.
			// The third parameter is the position of the item that was clicked
			@Override
			public void onItemClick(AdapterView parent, View viewClicked,
					int pos, long id) {
				// Cancel the discovery process
				if (paired) {
					// Discovery is cancelled before connecting. Rows were added by iterating this
					// same set in list(), so converting it to an array gives the same order and
					// pos selects the tapped device.
					myBluetoothAdapter.cancelDiscovery();
					// Convert the paired devices to an array
					BluetoothDevice[] values = pairedDevices
							.toArray(new BluetoothDevice[0]);
				
					// Reset so that the next frame with byte 18 zero switches barraLambdaVera back
					// with setPerc(true).
					setLambda = true;
					Intent bikeIntent = new Intent(DevicesBlueBike.this,BlueBikeService.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable(SER_KEY_BBIKE, values[pos]);
					connectedDevice= values[pos].getName();
					bikeIntent.putExtras(bundle);
					// Only hands the device to BlueBikeService; the panel switch and stored name
					// follow when bReceiver gets ACTION_ACL_CONNECTED.
					startService(bikeIntent);
					
				} else {
					// Discovery mode: pos indexes newDevices, whose order matches the rows
					// ACTION_FOUND added to BTArrayAdapter.
					myBluetoothAdapter.cancelDiscovery();
					
					Intent bikeIntent = new Intent(DevicesBlueBike.this,BlueBikeService.class);
					Bundle bundle = new Bundle();
					
					bundle.putParcelable(SER_KEY_BBIKE,  newDevices.get(pos));
					connectedDevice=newDevices.get(pos).getName();
					setLambda = true;
					bikeIntent.putExtras(bundle);
					startService(bikeIntent); 
				}

			}
		});

		// Check device has Bluetooth and that it is turned on
		myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // get the
																	// mBluetoothAdapter
																	// value of
																	// the
																	// device
		if (myBluetoothAdapter == null) {
			// Without an adapter, all four Bluetooth buttons are disabled, and neither receiver
			// nor BTArrayAdapter is set up in this case.
			onBtn.setEnabled(false);
			offBtn.setEnabled(false);
			listBtn.setEnabled(false);
			findBtn.setEnabled(false);
			messages.setText(getString(R.string.BtNtSupported));
			Toast.makeText(getApplicationContext(),getString(R.string.YourNotSupp), Toast.LENGTH_LONG).show();
			offBtn.setVisibility(View.GONE);
			onBtn.setVisibility(View.GONE);
		} else {
			if (myBluetoothAdapter.isEnabled()) {
				messages.setText(getString(R.string.BtEnabled));
				offBtn.setVisibility(View.VISIBLE);
				onBtn.setVisibility(View.GONE);
				listBtn.setEnabled(true);
				findBtn.setEnabled(true);
			} else {
				messages.setText(getString(R.string.BtDisabled));
				offBtn.setVisibility(View.GONE);
				onBtn.setVisibility(View.VISIBLE);
				listBtn.setEnabled(false);
				findBtn.setEnabled(false);
			}

			// Rows are the "name\naddress" strings added by list() and ACTION_FOUND; their
			// positions are what the item click listener indexes.
			BTArrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1);
			myListView.setAdapter(BTArrayAdapter);

			// Register a BroadcastReceiver to catch a
			// ACTION_FOUND action which occurs when Discovery finds a device
			// Register devices action receivers
			registerReceiver(bReceiver, new IntentFilter(
					BluetoothDevice.ACTION_FOUND));
			// Each action gets its own filter on the same receiver; a single
			// unregisterReceiver(bReceiver) in onDestroy removes all of them.
			registerReceiver(bReceiver, new IntentFilter(
					BluetoothDevice.ACTION_ACL_CONNECTED));
			registerReceiver(bReceiver, new IntentFilter(
					BluetoothDevice.ACTION_ACL_DISCONNECTED));
			registerReceiver(bReceiver, new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			registerReceiver(bReceiver, new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED));
			
			
			// Riceve i dati "BlueBikeData"
			if (activityReceiver != null) {
				// RECEIVER_NOT_EXPORTED limits BLUEBIKE_DATA delivery to broadcasts from this app.
				IntentFilter iff = new IntentFilter(BlueBikeService.BLUEBIKE_DATA);
				ContextCompat.registerReceiver(this, activityReceiver, iff,
						ContextCompat.RECEIVER_NOT_EXPORTED);
			}
		}

		AppRater.app_launched(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// 0x92 is the request code chiediAuth() uses. The toast appears only when the first result
		// was granted and BLUETOOTH_SCAN is now held.
		if (requestCode == 0x92 && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			if (ActivityCompat.checkSelfPermission(DevicesBlueBike.this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {

				Toast.makeText(getApplicationContext(), "permesso garantito", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Asks for the three Bluetooth permissions under request code 0x92. on(), list(), find() and
	 * off() call it instead of acting when BLUETOOTH_SCAN is missing on Android 12 and later.
	 */
	public void chiediAuth() {
		ActivityCompat.requestPermissions(DevicesBlueBike.this, new String[]{
						Manifest.permission.BLUETOOTH,
						Manifest.permission.BLUETOOTH_CONNECT,
						Manifest.permission.BLUETOOTH_SCAN
		}, 0x92);
	}

	@Override
	protected void onResume() {
		super.onResume(); 
		finish_resume=false;
		
		// The stored name decides below whether to search for devices or go straight to the data
		// panel.
		connectedDevice = prefs.getString("BLUEBIKE", "");

		if (activated) {
			tvSbloccato.setVisibility(View.VISIBLE);
			btBuy.setVisibility(View.GONE);
			tv3minuti.setVisibility(View.GONE);
	
		} else {
			tvSbloccato.setVisibility(View.GONE);
			btBuy.setVisibility(View.VISIBLE);
			tv3minuti.setVisibility(View.VISIBLE);
		}
		// Without BLUETOOTH_SCAN, a runtime permission from Android 12 on, the Bluetooth part of
		// the UI is not refreshed at all on resume.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(DevicesBlueBike.this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {

			if (myBluetoothAdapter == null) {
				onBtn.setEnabled(false);
				offBtn.setEnabled(false);
				listBtn.setEnabled(false);
				findBtn.setEnabled(false);
				messages.setText(getString(R.string.BtNtSupported));
				Toast.makeText(getApplicationContext(), getString(R.string.YourNotSupp), Toast.LENGTH_LONG).show();
				offBtn.setVisibility(View.GONE);
				onBtn.setVisibility(View.GONE);
				tvStatus.setText("off");
			} else {
				if (myBluetoothAdapter.isEnabled()) {
					messages.setText(getString(R.string.BtEnabled));
					offBtn.setVisibility(View.VISIBLE);
					onBtn.setVisibility(View.GONE);

					// No device stored: a resume during a running discovery cancels it, and
					// otherwise a fresh discovery starts, clearing the previous results and
					// switching rows to discovery mode.
					if (connectedDevice.equals("")) {
						listBtn.setEnabled(true);
						findBtn.setEnabled(true);
						connected.setText("No device connected");
						tvStatus.setText("on");
						if (myBluetoothAdapter.isDiscovering()) {
							myBluetoothAdapter.cancelDiscovery();
						} else {
							paired = false;
							newDevices.clear();
							BTArrayAdapter.clear();
							myBluetoothAdapter.startDiscovery();
							Toast.makeText(getApplicationContext(),
									R.string.discover, Toast.LENGTH_SHORT).show();
							tvStatus.setText("find");
							connected.setText("Searching BlueBike devices...");
						}
					} else {
						// A stored device skips searching: list and find are disabled and the data
						// panel is shown, without checking locked.
						listBtn.setEnabled(false);
						findBtn.setEnabled(false);
						connected.setText("Connected to: " + connectedDevice);
						gruppoConn.setVisibility(View.GONE);
						gruppoDati.setVisibility(View.VISIBLE);
						gruppoInfo.setVisibility(View.GONE);
						tvStatus.setText("connect");
					}
				} else {
					messages.setText(getString(R.string.BtDisabled));
					offBtn.setVisibility(View.GONE);
					onBtn.setVisibility(View.VISIBLE);
					listBtn.setEnabled(false);
					findBtn.setEnabled(false);
					connected.setText("No device connected");
					tvStatus.setText("off");
				}
			}
		}
		
		Intent startingIntent = getIntent();
		// A missing ORIENTATION extra defaults to 0 (portrait); values other than 0 to 3 request
		// no orientation.
		or = startingIntent.getIntExtra("ORIENTATION", 0); // orientamento richiesto
		if (or == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		} else if (or == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		} else if (or == 2) {
			// disable sensor and set direct Orientation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

			
		} else if (or == 3) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			
		}

		// Runs on every resume, which also re-checks purchases after returning from the buy flow
		// started by clickUnlock.
		checkPurchased();

		// 0 and 2 use the portrait arrangement and every other value uses landscape.
		if (or == 0 || or == 2) {
			portrait();
		} else {
			landscape();
		}
		finish_resume=true;
		
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);

	    // The layout follows the stored or, not newConfig.orientation.
	    if (or == 0 || or == 2) {

			portrait();
	
		} else {
			landscape();
			
		}
	   
	}
	
	
	/**
	 * Rebuilds the portrait arrangement: header on top, footer at the bottom, panels below the
	 * header, and the four bars lying horizontally to the right of their titles in a vertical
	 * stack. Rules given as 0 clear anchors that landscape() may have set.
	 */
	private void portrait() {
		RelativeLayout.LayoutParams relPrams;
		LinearLayout.LayoutParams linPrams;
		// footer corner
		relPrams = (RelativeLayout.LayoutParams) footer.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relPrams.width = RelativeLayout.LayoutParams.FILL_PARENT;
		relPrams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		footer.setLayoutParams(relPrams);
		footer.setOrientation(LinearLayout.HORIZONTAL);

		// header corner
		relPrams = (RelativeLayout.LayoutParams) header.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relPrams.width = RelativeLayout.LayoutParams.FILL_PARENT;
		relPrams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		header.setLayoutParams(relPrams);
		header.setOrientation(LinearLayout.HORIZONTAL);

		// Keeps the main area above the footer.
		relPrams = (RelativeLayout.LayoutParams) gruppoMain.getLayoutParams();
		relPrams.addRule(RelativeLayout.ABOVE, R.id.footerRapid);
		relPrams.addRule(RelativeLayout.LEFT_OF);
		gruppoMain.setLayoutParams(relPrams);
		
		relPrams = (RelativeLayout.LayoutParams) gruppoDati.getLayoutParams();
		relPrams.addRule(RelativeLayout.BELOW, R.id.headerRapid);
		relPrams.addRule(RelativeLayout.RIGHT_OF);
		gruppoDati.setLayoutParams(relPrams);
		gruppoDati.setOrientation(LinearLayout.VERTICAL);
		

		relPrams = (RelativeLayout.LayoutParams) gruppoGrafici.getLayoutParams();
		relPrams.addRule(RelativeLayout.BELOW, R.id.headerRapid);
		relPrams.addRule(RelativeLayout.RIGHT_OF);
		gruppoGrafici.setLayoutParams(relPrams);
		
		relPrams = (RelativeLayout.LayoutParams) gruppoConn.getLayoutParams();
		relPrams.addRule(RelativeLayout.BELOW, R.id.headerRapid);
		relPrams.addRule(RelativeLayout.RIGHT_OF);
		gruppoConn.setLayoutParams(relPrams);
		
		relPrams = (RelativeLayout.LayoutParams) gruppoInfo.getLayoutParams();
		relPrams.addRule(RelativeLayout.BELOW, R.id.headerRapid);
		relPrams.addRule(RelativeLayout.RIGHT_OF);
		gruppoInfo.setLayoutParams(relPrams);
		
		relPrams = (RelativeLayout.LayoutParams) gruppoLocked.getLayoutParams();
		relPrams.addRule(RelativeLayout.BELOW, R.id.headerRapid);
		relPrams.addRule(RelativeLayout.RIGHT_OF);
		gruppoLocked.setLayoutParams(relPrams);
		
		relPrams = (RelativeLayout.LayoutParams) barraLambdaVera.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1); // -1 = parent, 0 = blocco implicito, altro = id
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		relPrams.addRule(RelativeLayout.RIGHT_OF, R.id.lambdaVeraTitle);
		relPrams.addRule(RelativeLayout.ABOVE, 0);
		relPrams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.lambdaVeraTitle);
		relPrams.addRule(RelativeLayout.ALIGN_TOP, R.id.lambdaVeraTitle);
		relPrams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
		relPrams.addRule(RelativeLayout.ALIGN_LEFT, 0);
		relPrams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		relPrams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		barraLambdaVera.setLayoutParams(relPrams);
		barraLambdaVera.setVertical(false);

		// Each bar is placed below the previous one (barraLambdaVera, barraLambda, barraLambda2,
		// barraAcc) and aligned top and bottom with its own title, so bar and label share a row.
		relPrams = (RelativeLayout.LayoutParams) barraLambda.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		relPrams.addRule(RelativeLayout.BELOW, R.id.barraLambdaVera);
		relPrams.addRule(RelativeLayout.RIGHT_OF, R.id.lambdaTitle);
		relPrams.addRule(RelativeLayout.ABOVE, 0);
		relPrams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.lambdaTitle);
		relPrams.addRule(RelativeLayout.ALIGN_TOP, R.id.lambdaTitle);
		relPrams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
		relPrams.addRule(RelativeLayout.ALIGN_LEFT, 0);
		relPrams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		relPrams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		barraLambda.setLayoutParams(relPrams);
		barraLambda.setVertical(false);
		
		
		relPrams = (RelativeLayout.LayoutParams) barraLambda2.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		relPrams.addRule(RelativeLayout.BELOW, R.id.barraLambda);
		relPrams.addRule(RelativeLayout.RIGHT_OF, R.id.lambdaTitle2);
		relPrams.addRule(RelativeLayout.ABOVE, 0);
		relPrams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.lambdaTitle2);
		relPrams.addRule(RelativeLayout.ALIGN_TOP, R.id.lambdaTitle2);
		relPrams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
		relPrams.addRule(RelativeLayout.ALIGN_LEFT, 0);
		relPrams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		relPrams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		barraLambda2.setLayoutParams(relPrams);
		barraLambda2.setVertical(false);

		relPrams = (RelativeLayout.LayoutParams) barraAcc.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		relPrams.addRule(RelativeLayout.BELOW, R.id.barraLambda2);
		relPrams.addRule(RelativeLayout.RIGHT_OF, R.id.accTitle);
		relPrams.addRule(RelativeLayout.ABOVE, 0);
		relPrams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.accTitle);
		relPrams.addRule(RelativeLayout.ALIGN_TOP, R.id.accTitle);
		relPrams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
		relPrams.addRule(RelativeLayout.ALIGN_LEFT, 0);
		relPrams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		relPrams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		barraAcc.setLayoutParams(relPrams);
		barraAcc.setVertical(false);
		
		// In portrait the data strip spans the width and lays its children out in a row.
		linPrams = (LinearLayout.LayoutParams) barraDati.getLayoutParams();
		linPrams.width = RelativeLayout.LayoutParams.FILL_PARENT;
		linPrams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		barraDati.setLayoutParams(linPrams);
		barraDati.setOrientation(LinearLayout.HORIZONTAL);
		
		// The titles are stacked down the left edge, each below the previous, with trailing spaces
		// padding the labels to a similar width. RIGHT_OF 0 removes the side-by-side rule that
		// landscape() sets.
		relPrams = (RelativeLayout.LayoutParams) tvLambdaVera.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		tvLambdaVera.setLayoutParams(relPrams);
		tvLambdaVera.setText("LAMBDA     ");
		
		relPrams = (RelativeLayout.LayoutParams) tvLambda1.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		relPrams.addRule(RelativeLayout.BELOW, R.id.lambdaVeraTitle);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		relPrams.addRule(RelativeLayout.RIGHT_OF, 0);
		tvLambda1.setLayoutParams(relPrams);
		tvLambda1.setText("THROTTLE ");

		relPrams = (RelativeLayout.LayoutParams) tvLambda2.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		relPrams.addRule(RelativeLayout.BELOW, R.id.lambdaTitle);
		relPrams.addRule(RelativeLayout.RIGHT_OF, 0);
		tvLambda2.setLayoutParams(relPrams);
		tvLambda2.setText("DC INJ INF ");
		
		relPrams = (RelativeLayout.LayoutParams) tvAcc.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		relPrams.addRule(RelativeLayout.BELOW, R.id.lambdaTitle2);
		relPrams.addRule(RelativeLayout.RIGHT_OF, 0);
		tvAcc.setLayoutParams(relPrams);
		tvAcc.setText("DC INJ SUP");
		

	}

	/**
	 * Rebuilds the landscape arrangement: header on the left, footer on the right, panels to the
	 * right of the header, and the bars standing vertically side by side above their titles. Rules
	 * given as 0 clear the portrait anchors.
	 */
	private void landscape() {
		RelativeLayout.LayoutParams relPrams;
		LinearLayout.LayoutParams linPrams;
		// footer corner
		relPrams = (RelativeLayout.LayoutParams) footer.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		relPrams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		relPrams.height = RelativeLayout.LayoutParams.FILL_PARENT;
		footer.setLayoutParams(relPrams);
		footer.setOrientation(LinearLayout.VERTICAL);

		// header corner
		relPrams = (RelativeLayout.LayoutParams) header.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		relPrams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		relPrams.height = RelativeLayout.LayoutParams.FILL_PARENT;
		header.setLayoutParams(relPrams);
		header.setOrientation(LinearLayout.VERTICAL);

		relPrams = (RelativeLayout.LayoutParams) gruppoMain.getLayoutParams();
		relPrams.addRule(RelativeLayout.LEFT_OF, R.id.footerRapid);
		relPrams.addRule(RelativeLayout.ABOVE);
		gruppoMain.setLayoutParams(relPrams);
		
		
		relPrams = (RelativeLayout.LayoutParams) gruppoDati.getLayoutParams();
		relPrams.addRule(RelativeLayout.RIGHT_OF, R.id.headerRapid);
		relPrams.addRule(RelativeLayout.BELOW);
		gruppoDati.setLayoutParams(relPrams);
		gruppoDati.setOrientation(LinearLayout.HORIZONTAL);
		
		relPrams = (RelativeLayout.LayoutParams) gruppoGrafici.getLayoutParams();
		relPrams.addRule(RelativeLayout.RIGHT_OF, R.id.headerRapid);
		relPrams.addRule(RelativeLayout.BELOW);
		gruppoGrafici.setLayoutParams(relPrams);
		
		relPrams = (RelativeLayout.LayoutParams) gruppoConn.getLayoutParams();
		relPrams.addRule(RelativeLayout.RIGHT_OF, R.id.headerRapid);
		relPrams.addRule(RelativeLayout.BELOW);
		gruppoConn.setLayoutParams(relPrams);
		
		relPrams = (RelativeLayout.LayoutParams) gruppoInfo.getLayoutParams();
		relPrams.addRule(RelativeLayout.RIGHT_OF, R.id.headerRapid);
		relPrams.addRule(RelativeLayout.BELOW);
		gruppoInfo.setLayoutParams(relPrams);
		
		relPrams = (RelativeLayout.LayoutParams) gruppoLocked.getLayoutParams();
		relPrams.addRule(RelativeLayout.RIGHT_OF, R.id.headerRapid);
		relPrams.addRule(RelativeLayout.BELOW);
		gruppoLocked.setLayoutParams(relPrams);
		
		// ALIGN_LEFT and ALIGN_RIGHT to the title make each vertical bar as wide as its label
		// column, and ABOVE puts it on top of that label.
		relPrams = (RelativeLayout.LayoutParams) barraLambdaVera.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		relPrams.addRule(RelativeLayout.ABOVE, R.id.lambdaVeraTitle);
		relPrams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
		relPrams.addRule(RelativeLayout.ALIGN_TOP, 0);
		relPrams.addRule(RelativeLayout.ALIGN_LEFT, R.id.lambdaVeraTitle);
		relPrams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.lambdaVeraTitle);
		relPrams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		relPrams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		barraLambdaVera.setLayoutParams(relPrams);
		barraLambdaVera.setVertical(true);
		
		relPrams = (RelativeLayout.LayoutParams) barraLambda.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		relPrams.addRule(RelativeLayout.RIGHT_OF, R.id.barraLambdaVera);
		relPrams.addRule(RelativeLayout.BELOW, 0);
		relPrams.addRule(RelativeLayout.ABOVE, R.id.lambdaTitle);
		relPrams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
		relPrams.addRule(RelativeLayout.ALIGN_TOP, 0);
		relPrams.addRule(RelativeLayout.ALIGN_LEFT, R.id.lambdaTitle);
		relPrams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.lambdaTitle);
		relPrams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		relPrams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		barraLambda.setLayoutParams(relPrams);
		barraLambda.setVertical(true);
		
		relPrams = (RelativeLayout.LayoutParams) barraLambda2.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		relPrams.addRule(RelativeLayout.RIGHT_OF, R.id.barraLambda);
		relPrams.addRule(RelativeLayout.BELOW, 0);
		relPrams.addRule(RelativeLayout.ABOVE, R.id.lambdaTitle2);
		relPrams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
		relPrams.addRule(RelativeLayout.ALIGN_TOP, 0);
		relPrams.addRule(RelativeLayout.ALIGN_LEFT, R.id.lambdaTitle2);
		relPrams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.lambdaTitle2);
		relPrams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		relPrams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		barraLambda2.setLayoutParams(relPrams);
		barraLambda2.setVertical(true);
		

		relPrams = (RelativeLayout.LayoutParams) barraAcc.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		relPrams.addRule(RelativeLayout.RIGHT_OF, R.id.barraLambda2);
		relPrams.addRule(RelativeLayout.BELOW, 0);
		relPrams.addRule(RelativeLayout.ABOVE, R.id.accTitle);
		relPrams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
		relPrams.addRule(RelativeLayout.ALIGN_TOP, 0);
		relPrams.addRule(RelativeLayout.ALIGN_LEFT, R.id.accTitle);
		relPrams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.accTitle);
		relPrams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		relPrams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		barraAcc.setLayoutParams(relPrams);
		barraAcc.setVertical(true);
		
		
		// In landscape the data strip fills the height and stacks its children vertically.
		linPrams = (LinearLayout.LayoutParams) barraDati.getLayoutParams();
		linPrams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		linPrams.height = RelativeLayout.LayoutParams.FILL_PARENT;
		barraDati.setLayoutParams(linPrams);
		barraDati.setOrientation(LinearLayout.VERTICAL);
				
		// Titles sit along the bottom edge, chained left to right with RIGHT_OF, with two-line
		// two-letter labels that fit the narrow columns.
		relPrams = (RelativeLayout.LayoutParams) tvLambdaVera.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		tvLambdaVera.setLayoutParams(relPrams);
		tvLambdaVera.setText("LM\nBD");
		
		relPrams = (RelativeLayout.LayoutParams) tvLambda1.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		relPrams.addRule(RelativeLayout.BELOW, 0);
		relPrams.addRule(RelativeLayout.RIGHT_OF, R.id.lambdaVeraTitle);
		tvLambda1.setLayoutParams(relPrams);
		tvLambda1.setText("TH\nRO");

		relPrams = (RelativeLayout.LayoutParams) tvLambda2.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		relPrams.addRule(RelativeLayout.BELOW, 0);
		relPrams.addRule(RelativeLayout.RIGHT_OF, R.id.lambdaTitle);
		tvLambda2.setLayoutParams(relPrams);
		tvLambda2.setText("DC\nIN");
		
		relPrams = (RelativeLayout.LayoutParams) tvAcc.getLayoutParams();
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		relPrams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		relPrams.addRule(RelativeLayout.BELOW, 0);
		relPrams.addRule(RelativeLayout.RIGHT_OF, R.id.lambdaTitle2);
		tvAcc.setLayoutParams(relPrams);
		tvAcc.setText("DC\nSU");
		

	}

	
	/**
	 * Cycles or through 0, 1, 2, 3 and back to 0 while requesting the matching orientation. On API
	 * 8 or lower the step from 1 stores 0 instead of 2. It does not rebuild the layout itself;
	 * onConfigurationChanged and onResume pick the arrangement from or.
	 */
	public void ruota(View v) {
	
		if (or == 0) {
			or = 1;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		} else if (or == 1) {
			
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			 if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				 or = 2;
			 } else
				 or=0;

			
		} else if (or == 2) {
			 // disable sensor and set direct Orientation
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

			 or = 3;
			
		} else if (or == 3) {
			
			
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			 or = 0;
			 
			
		}
	}

	public void on(View view) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(DevicesBlueBike.this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
			// Assumes an adapter exists, since onCreate disabled this button otherwise. The
			// controls switch to the enabled state and a discovery starts before the user answers
			// the enable prompt; onActivityResult resets the controls if Bluetooth is still off.
			if (!myBluetoothAdapter.isEnabled()) {
				Intent turnOnIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(turnOnIntent, REQUEST_ENABLE_BT);

				messages.setText(getString(R.string.BtEnabled));
				offBtn.setVisibility(View.VISIBLE);
				onBtn.setVisibility(View.GONE);
				listBtn.setEnabled(true);
				findBtn.setEnabled(true);
				tvStatus.setText("on");
				Toast.makeText(getApplicationContext(), R.string.turnOn, Toast.LENGTH_LONG).show();
				paired = false;
				newDevices.clear();
				BTArrayAdapter.clear();
				myBluetoothAdapter.startDiscovery();
				Toast.makeText(getApplicationContext(), R.string.discover, Toast.LENGTH_SHORT).show();
				tvStatus.setText("find");
				connected.setText("Searching BlueBike devices...");
			} else {
				Toast.makeText(getApplicationContext(), R.string.turnAlrOn, Toast.LENGTH_LONG).show();
			}
		} else chiediAuth();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT) {
			// Checks the adapter's actual state rather than resultCode.
			if (myBluetoothAdapter.isEnabled()) {
				messages.setText(getString(R.string.BtEnabled));
				offBtn.setVisibility(View.VISIBLE);
				onBtn.setVisibility(View.GONE);
				listBtn.setEnabled(true);
				findBtn.setEnabled(true);
				tvStatus.setText("on");
			} else {
				messages.setText(getString(R.string.BtDisabled));
				offBtn.setVisibility(View.GONE);
				onBtn.setVisibility(View.VISIBLE);
				listBtn.setEnabled(false);
				findBtn.setEnabled(false);
				tvStatus.setText("off");
			}
		}
	}

	public void list(View view) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(DevicesBlueBike.this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
		
			// Switches rows to paired mode, so taps index pairedDevices, and rebuilds the list
			// from the bonded set in its iteration order.
			paired = true;
			pairedDevices = myBluetoothAdapter.getBondedDevices();
			BTArrayAdapter.clear();
			for (BluetoothDevice bt : pairedDevices)
				BTArrayAdapter.add(bt.getName() + "\n" + bt.getAddress());
	
			Toast.makeText(getApplicationContext(), R.string.paired,
					Toast.LENGTH_SHORT).show();
		} else chiediAuth();
	}
	public void clickUnlock(View v) {
		// trying to buy
		//String skuId, String type, String developerPayload
		
		Bundle buyIntentBundle = null;
		
		try {
			// Uses the in-app billing service bound in onCreate (API version 3, type "inapp") to
			// obtain the purchase PendingIntent, which is launched with request code 1001. Any
			// exception, including one from the service not being bound yet, shows an "ERROR"
			// toast.
			buyIntentBundle = inapp.mService.getBuyIntent(3,getPackageName(), "racetimerapidcomplete", "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			startIntentSenderForResult(pendingIntent.getIntentSender(),1001, new Intent(),0,0,0);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "ERROR", Toast.LENGTH_LONG).show();
		}
		// Runs right after launching the purchase screen, before the user finishes it; onResume
		// checks again once this activity returns to the front.
		checkPurchased();		
	
	}
	public void find(View view) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(DevicesBlueBike.this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {

			// The same button toggles: pressing it during a scan cancels the scan, and
			// ACTION_DISCOVERY_FINISHED then resets the status text.
			if (myBluetoothAdapter.isDiscovering()) {
				// the button is pressed when it discovers, so cancel the
				// discovery
				myBluetoothAdapter.cancelDiscovery();
			} else {
				// A new scan clears the previous results and switches rows back to discovery mode,
				// keeping newDevices and the adapter rows in step.
				paired = false;
				newDevices.clear();
				BTArrayAdapter.clear();
				myBluetoothAdapter.startDiscovery();
				Toast.makeText(getApplicationContext(), R.string.discover,
						Toast.LENGTH_SHORT).show();
				tvStatus.setText("find");
			}
		} else chiediAuth();
	}
	
	public boolean isOnline() {
	    // Returns true when an active network exists and is connected or connecting; no active
	    // network yields false.
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}

	public void clickChrono(View view) {
		Intent myIntent = new Intent(DevicesBlueBike.this, Chrono.class);
		startActivity(myIntent);
	}

	public void esci(View view) {
		// Confirmation dialog: the positive button finishes the activity and the negative one just
		// dismisses it.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int button) {
		        switch (button){
		        case DialogInterface.BUTTON_POSITIVE:
		        	finish();
		            break;
		        case DialogInterface.BUTTON_NEGATIVE:
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.sicuro))
		    .setPositiveButton(getString(R.string.si), dialogClickListener)
		    .setNegativeButton(getString(R.string.no), dialogClickListener).show();
	}
	
	public void off(View view) {
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(DevicesBlueBike.this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
			// Beyond turning the adapter off, it clears the stored device name, so the next
			// onResume does not treat a device as connected.
			myBluetoothAdapter.disable();
			BTArrayAdapter.clear();
			messages.setText(getString(R.string.BtDisabled));
			offBtn.setVisibility(View.GONE);
			onBtn.setVisibility(View.VISIBLE);
			listBtn.setEnabled(false);
			findBtn.setEnabled(false);
			connected.setText("No device connected");
			connectedDevice="";
			editor.putString("BLUEBIKE", "");
			editor.commit();
			Toast.makeText(getApplicationContext(), R.string.turnOff,
					Toast.LENGTH_LONG).show();
			tvStatus.setText("off");
		}
		else chiediAuth();
	}

	// Create a BroadcastReceiver for actions
	final BroadcastReceiver bReceiver = new BroadcastReceiver() {
		// Handles the discovery and ACL broadcasts registered in onCreate; for each of them the
		// affected device comes in EXTRA_DEVICE.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Receive the object from the bluetooth EVENT (may be disconnect,
			// connect or find) from the intent
			BluetoothDevice bdevice = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Add the name and address to an array adapter to show in a
				// ListView
				if (!newDevices.contains(bdevice)) {
					// The contains check drops repeat reports of a device within one scan, keeping
					// rows and newDevices one-to-one.
					newDevices.add(bdevice);
					BTArrayAdapter.add(bdevice.getName() + "\n" + bdevice.getAddress());
					BTArrayAdapter.notifyDataSetChanged(); // used to signal
															// that the
															// object has been
															// updated
					if (bdevice.getBondState() == BluetoothDevice.BOND_BONDED) {
						// A bonded device found by the scan is connected without a tap: the scan
						// stops and the service starts with it, so the first bonded device
						// reported wins.
						myBluetoothAdapter.cancelDiscovery();
						Intent bikeIntent = new Intent(DevicesBlueBike.this,BlueBikeService.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable(SER_KEY_BBIKE, bdevice);
						connectedDevice = bdevice.getName();
						setLambda = true;
						bikeIntent.putExtras(bundle);
						startService(bikeIntent);
						
					}
				}
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				// Reacts to an ACL connection from any device. The stored name is that device's,
				// while the label uses connectedDevice set when the service was started. The panel
				// shown depends on locked.
				BTArrayAdapter.clear();
				listBtn.setEnabled(false);
				findBtn.setEnabled(false);
				editor.putString("BLUEBIKE", bdevice.getName());
				editor.commit();
				gruppoConn.setVisibility(View.GONE);
				gruppoDati.setVisibility(View.GONE); 	
				gruppoInfo.setVisibility(View.GONE); 	
				if (!locked) {
					gruppoLocked.setVisibility(View.GONE);
					gruppoGrafici.setVisibility(View.VISIBLE);
				} else {
					gruppoLocked.setVisibility(View.VISIBLE);
					gruppoGrafici.setVisibility(View.GONE);
				}
				
				connected.setText("Connected to: " + connectedDevice);
				tvStatus.setText("connect");
				
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				// Also fires after cancelDiscovery, so cancelling from find() or an item tap
				// resets this text too.
				connected.setText("No device connected");
				Toast.makeText(getApplicationContext(),"Discovery Finished", Toast.LENGTH_LONG).show();
				tvStatus.setText("on");
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// nessuna azione
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				// TextUtils.equals tolerates a null name on either side; the stored connection is
				// cleared only when the disconnecting device carries the connected name.
				if (TextUtils.equals(connectedDevice, bdevice.getName())) {
					connectedDevice = "";
					editor.putString("BLUEBIKE", "");
					editor.commit();
					listBtn.setEnabled(true);
					findBtn.setEnabled(true);
					connected.setText("No device connected");
					tvStatus.setText("on");
				}

			}
		}
	};
	
/**
 * Called from onResume and clickUnlock; each call creates and starts a new thread with this
 * activity and inapp.
 */
private void checkPurchased() {
	checkPurchasedThread = new CheckPurchasedThread(this, inapp);
	checkPurchasedThread.start();


	}
	

	public void back(View view) {
		// Any running scan is cancelled before leaving; overridePendingTransition(0, 0) suppresses
		// the exit animation.
		if (myBluetoothAdapter!=null) {
			if (myBluetoothAdapter.isDiscovering()) {
				myBluetoothAdapter.cancelDiscovery();
			}
		}
		finish();
		overridePendingTransition(0, 0); 
	}

	/**
	 * The info panel is shown whatever the lock state.
	 */
	public void openInfo(View view) {
		gruppoConn.setVisibility(View.GONE);
		gruppoDati.setVisibility(View.GONE);
		gruppoGrafici.setVisibility(View.GONE);
		gruppoInfo.setVisibility(View.VISIBLE);
		gruppoLocked.setVisibility(View.GONE);
	}

	/**
	 * connect() and openRapid() follow the same pattern: the requested panel appears only when
	 * unlocked, and gruppoLocked takes its place otherwise.
	 */
	public void openGraph(View view) {
		gruppoConn.setVisibility(View.GONE);
		gruppoDati.setVisibility(View.GONE);
		gruppoInfo.setVisibility(View.GONE);
		if (!locked) {
			gruppoLocked.setVisibility(View.GONE);
			gruppoGrafici.setVisibility(View.VISIBLE);
		} else {
			gruppoLocked.setVisibility(View.VISIBLE);
			gruppoGrafici.setVisibility(View.GONE);
		}

	}

	public void connect(View view) {
		gruppoDati.setVisibility(View.GONE);
		gruppoGrafici.setVisibility(View.GONE);
		gruppoInfo.setVisibility(View.GONE);
		if (!locked) {
			gruppoLocked.setVisibility(View.GONE);
			gruppoConn.setVisibility(View.VISIBLE);
		} else {
			gruppoLocked.setVisibility(View.VISIBLE);
			gruppoConn.setVisibility(View.GONE);
		}

	}

	public void rapid(View view) {
		String imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		mLicenseCheckerCallback = new MyLicenseCheckerCallback(this);
        // Construct the LicenseChecker with a Policy.
        mChecker = new LicenseChecker(
            this, new ServerManagedPolicy(this,
                new AESObfuscator(SALT, this.getPackageName(), imei)),
            			             BASE64_PUBLIC_KEY);
		// Each call builds a new checker and starts an asynchronous check, whose result goes to
		// MyLicenseCheckerCallback.
		mChecker.checkAccess(mLicenseCheckerCallback);

	}

	public void openRapid() {
		
		gruppoConn.setVisibility(View.GONE);
		gruppoGrafici.setVisibility(View.GONE);
		gruppoInfo.setVisibility(View.GONE);
		if (!locked) {
			gruppoLocked.setVisibility(View.GONE);
			gruppoDati.setVisibility(View.VISIBLE);
		} else {
			gruppoLocked.setVisibility(View.VISIBLE);
			gruppoDati.setVisibility(View.GONE);
		}

	}

	public void displayMessage(String message) {
		// A null message is ignored instead of showing an empty toast.
		if (message != null)
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Use try/catch to avoid problem where receiver not registered
			try {
				// When onCreate found no adapter, neither receiver was registered, so the
				// exception thrown by unregistering is caught and ignored.
				unregisterReceiver(bReceiver);
				unregisterReceiver(activityReceiver);
			} catch (Exception e) {
			}

			// Unbinds only when inapp's mService is set.
			if (inapp.mService!=null)
				this.getApplicationContext().unbindService(inapp);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id yields the same non-cancelable buy dialog. The positive button opens the
		// app's store listing by package name and finishes, and the negative one just finishes.
		return new AlertDialog.Builder(this)
				.setTitle(getString(R.string.titoloBuy))
				.setCancelable(false)
				.setMessage(getString(R.string.testoBuy))
				.setPositiveButton(getString(R.string.compra),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								  Intent marketIntent = new Intent(Intent.ACTION_VIEW,
										    Uri.parse("https://market.android.com/details?id=" + getPackageName()));
										  startActivity(marketIntent);
								  		finish();
							}
						})
				.setNegativeButton(getString(R.string.close),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						}).create();
	}

	public void clickItem(View v) {
				
	}
}
