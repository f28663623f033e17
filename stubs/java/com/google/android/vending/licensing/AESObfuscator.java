/*
 * Stand-in for the licence client's obfuscator, which the policy takes: it keeps and obfuscates
 * nothing, as the stand-in licence check never stores an answer.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
