/*
 * Background thread that polls every 100 ms, at most 70 times (about 7 seconds), until
 * inapp.mService is non-null and parentActivity.finish_resume is true. It then posts message 1028
 * with "OK" to the activity's billing handler, even when the wait ran out. Only an exception posts
 * 1025, with the exception's message.
 */
package it.dramevio;

import android.os.Message;

public class CheckPurchasedThread extends Thread {
	private DevicesBlueBike parentActivity;
	private InAppService inapp;
	public CheckPurchasedThread(DevicesBlueBike parentActivity,InAppService inapp) {
		this.parentActivity=parentActivity;
		this.inapp=inapp;
	}
	@Override
	public void run() {
		int i=0;
		try {
			// Wait up to 70 ticks for the billing service and the activity resume
			for(;(inapp.mService==null || !parentActivity.finish_resume) && i<70;i++) Thread.sleep(100);
			Message msg = Message.obtain(parentActivity.activityHandlerBilling,
					1028,0,0,"OK");
			parentActivity.activityHandlerBilling.sendMessage(msg);
		} catch(Exception e) {
			Message msg = Message.obtain(parentActivity.activityHandlerBilling,
					1025,0,0,e.getMessage());
			parentActivity.activityHandlerBilling.sendMessage(msg);
		}
	}
}
