/*
 * Connects the app to the system's account store. The system binds the service, which creates an
 * Authenticator in onCreate and returns its binder from onBind, so onBind relies on onCreate
 * having run first, as the Service lifecycle ensures. When the system asks to add an account, the
 * authenticator does not create one itself but returns an intent for AuthenticationActivity. The
 * static addAccount and removeAccount helpers work on the store directly, with whatever context
 * they are given.
 */
package com.belribex.cti.service.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.belribex.cti.AuthenticationActivity;
import com.belribex.cti.Constants;

/**
 * The system account of the logged-in user (type Constants.ACCOUNT_TYPE), and the authenticator
 * service the system binds for that type. Adding an account there opens AuthenticationActivity.
 */
public class AuthenticationService extends Service {

	private Authenticator authenticator;

	/**
	 * Adds the account, or sets the password of the one that is there.
	 */
	public static void addAccount(Context context, String username, String password) {
		// addAccountExplicitly returns false when the account cannot be added, for example when an
		// account with this name and type already exists; the password is then overwritten
		// instead. A second login as the same user therefore updates the stored password rather
		// than adding a duplicate.
		AccountManager manager = AccountManager.get(context);
		Account account = new Account(username, Constants.ACCOUNT_TYPE);
		if (!manager.addAccountExplicitly(account, password, null)) {
			manager.setPassword(account, password);
		}
	}

	/**
	 * Removes the app's accounts; the callback gets the result of each removal.
	 */
	@SuppressWarnings("deprecation")
	public static void removeAccount(Context context, AccountManagerCallback<Boolean> callback) {
		AccountManager manager = AccountManager.get(context);
		// Every account of the type is removed, each with its own request, so with two accounts
		// the callback runs twice; with none it never runs.
		for (Account account : manager.getAccountsByType(Constants.ACCOUNT_TYPE)) {
			manager.removeAccount(account, callback, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Built here because it needs the service as its context.
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}

	/**
	 * Answers the system's account requests for this account type.
	 */
	private static class Authenticator extends AbstractAccountAuthenticator {
		private final Context context;

		Authenticator(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options) {
			Bundle result = new Bundle();
			// An intent under KEY_INTENT tells AccountManager to start that activity instead of
			// taking the bundle as a finished result.
			result.putParcelable(AccountManager.KEY_INTENT, new Intent(context, AuthenticationActivity.class));
			return result;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			Bundle result = new Bundle();
			// Every feature check answers false, whatever features are asked for.
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return result;
		}
	}
}
