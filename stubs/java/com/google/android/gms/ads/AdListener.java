/*
 * Stand-in for the ad SDK's AdListener (an ad service, not rebuilt here). Only the member that the
 * app calls, under its obfuscated name: a() is called when an interstitial closes.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void a() {
	}
}
