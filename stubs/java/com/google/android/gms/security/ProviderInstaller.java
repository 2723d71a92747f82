/*
 * Stand-in for the security provider installer of the host's services (not rebuilt here). The
 * JVM's own TLS provider serves, so there is nothing to install.
 */
package com.google.android.gms.security;

import android.content.Context;

public final class ProviderInstaller {
	public static void installIfNeeded(Context context) {
	}
}
