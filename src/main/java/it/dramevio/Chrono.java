package it.dramevio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Chronometer;

/**
 * Stopwatch screen: a chronometer that starts running when the screen opens.
 */
public class Chrono extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Chronometer chrono = new Chronometer(this);
		chrono.setTextSize(48);
		setContentView(chrono);
		chrono.start();
	}
}
