// Stand-in for Google Play services' sign-in (com.google.android.gms.auth), not the real library:
// there is no Google sign-in server here. getToken gives a bearer token for an account that the
// device's AccountManager holds (the local stand-in server accepts any bearer token it has not
// revoked) and refuses other accounts. After clearToken, getToken gives that account a token it
// has not given before, as a sign-in service issues a new one once the old is cleared.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public final class GoogleAuthUtil {
	private static final Set<String> cleared = new HashSet<>();

	private GoogleAuthUtil() {
	}

	/**
	 * Runs on any thread, where the real call refuses the main thread; each cleared token moves on
	 * to the next issue number, e.g. issue 1 after one clear.
	 */
	public static synchronized String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (account.name.equals(accountName)) {
				String token;
				int issue = 0;
				do {
					token = Integer.toHexString((accountName + " " + scope + " " + issue++).hashCode());
				} while (cleared.contains(token));
				return token;
			}
		}
		throw new GoogleAuthException("Unknown account: " + accountName);
	}

	public static synchronized void clearToken(Context context, String token) {
		cleared.add(token);
	}
}
