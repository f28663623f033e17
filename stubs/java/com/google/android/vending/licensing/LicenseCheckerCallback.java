/*
 * Stand-in for the licence client's callback interface: the licence client and its server can't
 * be had here. Only the members the app calls.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	public void allow(int reason);

	public void dontAllow(int reason);

	public void applicationError(int errorCode);
}
