/*
 * Stores, reads and deletes passwords keyed by user name in the Android system account store, all
 * under one fixed account type. Each public method builds the Account from the name on every call,
 * so callers deal only in plain strings. restore returns whatever password store last saved for
 * that name.
 */
package harmon.ie.accountManager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import harmon.ie.HarmonieApplication;

public class HarmonieAccountManager {

	private static final String ACCOUNT_TYPE = "harmon.ie.ent.accountType";

	private static AccountManager getAccountManager() {
		return AccountManager.get(HarmonieApplication.getContext().getApplicationContext());
	}

	private static Account getAccount(String name) {
		return new Account(name, ACCOUNT_TYPE);
	}

	public static void store(String name, String password) {
		AccountManager accountManager = getAccountManager();

		Account account = getAccount(name);

		// sanity check pass
		String oldPassword = accountManager.getPassword(account);

		// A null password is taken to mean the account does not exist yet, so it is added with the
		// password; otherwise only the password is replaced.
		if (oldPassword == null) {
			accountManager.addAccountExplicitly(account, password, new Bundle());
		} else {
			accountManager.setPassword(account, password);

		}
	}

	public static String restore(String name) {
		AccountManager accountManager = getAccountManager();
		Account account = getAccount(name);
		return accountManager.getPassword(account);
	}

	public static void remove(String name) {
		AccountManager accountManager = getAccountManager();
		Account account = getAccount(name);
		accountManager.clearPassword(account);
		// removeAccount is started with no callback or handler and runs asynchronously, so the
		// removal may not be finished when this method returns.
		accountManager.removeAccount(account, null, null);
	}
	
	public static void removeAll(){
		AccountManager accountManager = getAccountManager();
		for (Account account : accountManager.getAccounts()){
			// Only accounts of this fixed type are cleared and removed; every other type returned
			// by getAccounts is skipped.
			if (account.type.equals(ACCOUNT_TYPE)){
				accountManager.clearPassword(account);
				accountManager.removeAccount(account, null, null);
			}
		}
	}
}
