// Stand-in for Google Play services' sign-in (com.google.android.gms.auth), not the real library:
// thrown when Play services are missing; GoogleAccountCredential reads its status code.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
	private final int connectionStatusCode;

	public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
		super(message, intent);
		this.connectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return connectionStatusCode;
	}
}
