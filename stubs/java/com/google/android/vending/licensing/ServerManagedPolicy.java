/*
 * Stand-in for the licence client's policy: the stand-in licence check asks it nothing, as it
 * always refuses.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
