// Stand-in for Google Play services' sign-in (com.google.android.gms.auth), not the real library:
// there is no Google sign-in server here. getToken gives a bearer token for an account that the
// device's AccountManager holds (the local stand-in server accepts any bearer token) and refuses
// other accounts; clearToken forgets nothing, as no token is cached.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (account.name.equals(accountName)) {
				return Integer.toHexString((accountName + " " + scope).hashCode());
			}
		}
		throw new GoogleAuthException("Unknown account: " + accountName);
	}

	public static void clearToken(Context context, String token) {
	}
}
