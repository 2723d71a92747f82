/*
 * Stand-in for the ad SDK's InterstitialAd (an ad service, not rebuilt here). No ad is ever
 * served: a() (is an ad loaded) answers false, and b() (show) hands straight to the listener's
 * a(), as a closed ad would. loadAd keeps the last request.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	private AdListener listener;
	public AdRequest request;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		this.request = request;
	}

	public boolean a() {
		return false;
	}

	public void b() {
		if (listener != null) {
			listener.a();
		}
	}
}
