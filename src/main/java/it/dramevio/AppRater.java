/*
 * Counts app launches in the "apprater" preferences and shows a three-button rating dialog once
 * both the launch count and the days since first launch reach their minimums. app_launched does
 * the counting and passes its uncommitted editor to showRateDialog. The dialog's buttons later
 * write "dontshowagain" through that same editor. Once that flag is set, app_launched returns at
 * once and stops counting. The remind button only closes the dialog, so the counters stay past
 * their minimums and the dialog comes back on every later launch.
 */
package it.dramevio;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {
	private final static String APP_TITLE = "RaceTime";//App Name
	private final static String APP_PNAME = "it.dramevio";//Package Name

	private final static int DAYS_UNTIL_PROMPT = 3;//Min number of days
	private final static int LAUNCHES_UNTIL_PROMPT = 7;//Min number of launches

	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
		if (prefs.getBoolean("dontshowagain", false)) { 
			return ; 
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;

		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// A stored 0 means no first launch has been recorded yet, so the current time is stored
		// once and kept from then on.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// The wait is 3 days in milliseconds: 3*24*60*60*1000 = 259,200,000, which fits in an
			// int. Both conditions must hold, so a 7th launch on day 2 shows nothing.
			if (System.currentTimeMillis() >= date_firstLaunch + 
					(DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				showRateDialog(mContext, editor);
			}
		}

		// Commits the launch count and first-launch date before any button is pressed; the
		// dialog's listeners commit again later with the same editor.
		editor.commit();
	}   

	@SuppressLint("NewApi") 
	@SuppressWarnings("deprecation")
	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle(mContext.getString(R.string.rate) + " " + APP_TITLE);

		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		TextView tv = new TextView(mContext);
		tv.setText(mContext.getString(R.string.enjoy) + " " + APP_TITLE + ", " + mContext.getString(R.string.enjoy2));
		tv.setWidth(display.getWidth()-50);
		tv.setPadding(25, 0, 25, 30);
		ll.addView(tv);

		Button b1 = new Button(mContext);
		b1.setText(mContext.getString(R.string.rate) + " " + APP_TITLE);
		b1.setTextSize(15f);
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Tries the store app's market: scheme first and falls back to the web store
					// page when no activity can handle that intent.
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
				} catch (ActivityNotFoundException e) {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + APP_PNAME)));
				}
				editor.putBoolean("dontshowagain", true);
				editor.commit();
				dialog.dismiss();
			}
		});
		ll.addView(b1);

		Button b2 = new Button(mContext);
		b2.setText(mContext.getString(R.string.remind));
		b2.setTextSize(15f);
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ll.addView(b2);

		Button b3 = new Button(mContext);
		b3.setText(mContext.getString(R.string.noTnx));
		b3.setTextSize(15f);
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		ll.addView(b3);

		dialog.setContentView(ll);        
		dialog.show();        
	}
}
