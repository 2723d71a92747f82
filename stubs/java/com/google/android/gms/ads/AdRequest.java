/*
 * Stand-in for the ad SDK's AdRequest (an ad service, not rebuilt here). The builder keeps the
 * location it is given, and a() builds the request.
 */
package com.google.android.gms.ads;

import android.location.Location;

public final class AdRequest {
	public final Location location;

	AdRequest(Location location) {
		this.location = location;
	}

	public static final class Builder {
		private Location location;

		public Builder setLocation(Location location) {
			this.location = location;
			return this;
		}

		public AdRequest a() {
			return new AdRequest(location);
		}
	}
}
