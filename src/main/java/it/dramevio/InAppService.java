package it.dramevio;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * The connection to the store's billing service: mService is set while it is bound.
 */
public class InAppService implements ServiceConnection {
	public IInAppBillingService mService;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IInAppBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	/**
	 * Whether the product that clickUnlock buys is among the owned in-app products; false with no
	 * service bound or on an error answer.
	 */
	public boolean checkPurchased(String packageName, Context context) {
		if (mService == null) return false;
		try {
			Bundle ownedItems = mService.getPurchases(3, packageName, "inapp", null);
			if (ownedItems.getInt("RESPONSE_CODE") != 0) return false;
			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			return ownedSkus != null && ownedSkus.contains("racetimerapidcomplete");
		} catch (RemoteException e) {
			return false;
		}
	}
}
