// Stand-in for Google Play services' sign-in (com.google.android.gms.auth), not the real library:
// the exception type that GoogleAccountCredential catches.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
