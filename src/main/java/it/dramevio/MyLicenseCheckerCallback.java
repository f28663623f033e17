/*
 * License check callback that forwards the result to the DevicesBlueBike activity: a granted
 * license is posted to its handler as MESSAGE_LICENSE_OK, while a refusal or an error opens dialog
 * 0, and an error also shows its code.
 */
package it.dramevio;

import android.os.Message;

import com.google.android.vending.licensing.LicenseCheckerCallback;

public class MyLicenseCheckerCallback implements LicenseCheckerCallback {

	public final static int MESSAGE_LICENSE_OK = 1004;
	public final static int MESSAGE_LICENSE_KO = 1005;
	DevicesBlueBike activity;

	public MyLicenseCheckerCallback(DevicesBlueBike activity){
		this.activity = activity;
	}

	public void allow(int reason) {
		// Posted through the handler so the activity handles the result on its handler's thread.
		Message msg = Message.obtain( activity.activityHandler, MESSAGE_LICENSE_OK, 0, 0, null);
        activity.activityHandler.sendMessage(msg);
    }

	public void dontAllow(int reason) {
		activity.showDialog(0);
	}

	public void applicationError(int errorCode) {
		activity.showDialog(0);
		activity.displayMessage("Error: " + errorCode);
	}
}
