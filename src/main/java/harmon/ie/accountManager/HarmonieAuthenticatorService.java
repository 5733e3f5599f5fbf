/*
 * Answers the system's bind with a new anonymous AbstractAccountAuthenticator whose seven
 * operations all return null. Nothing is kept between binds, because each onBind builds its own
 * authenticator.
 */
package harmon.ie.accountManager;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The authenticator of the harmon.ie.ent.accountType accounts (res/xml/authenticator.xml), which
 * lets HarmonieAccountManager add them. The accounts only hold passwords, so it offers no
 * account operations of its own.
 */
public class HarmonieAuthenticatorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// The authenticator takes this service as its Context. getIBinder() hands the system the
		// binder through which the account service calls these methods.
		return new AbstractAccountAuthenticator(this) {

			@Override
			public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
				return null;
			}

			@Override
			public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
					String[] requiredFeatures, Bundle options) {
				return null;
			}

			@Override
			public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
				return null;
			}

			@Override
			public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
					Bundle options) {
				return null;
			}

			@Override
			public String getAuthTokenLabel(String authTokenType) {
				return null;
			}

			@Override
			public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
					Bundle options) {
				return null;
			}

			@Override
			public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
				return null;
			}
		}.getIBinder();
	}
}
