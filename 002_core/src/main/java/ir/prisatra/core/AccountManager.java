/*
 * Reports the registered account's user name, read from the Linphone core's default proxy
 * configuration and passed through PrisatraUtils.decode, behind a lazily created singleton.
 */
package ir.prisatra.core;

import android.support.annotation.NonNull;

public class AccountManager {

    private static AccountManager sInstance = null;

    private AccountManager() {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    @NonNull
    public static synchronized AccountManager getInstance() {
        if (sInstance == null) {
            sInstance = new AccountManager();
        }
        return sInstance;
    }

    /**
     * Checks only that some proxy configuration exists and then reads the default one; with none
     * registered it throws NullPointerException instead of returning null.
     */
    @NonNull
    public String getCurrentAccount() throws NullPointerException {
        if (PrisatraManager.getLc().getProxyConfigList().length > 0) {
            return PrisatraUtils.decode(PrisatraManager.getLc().getDefaultProxyConfig().getAddress().getUserName());
        } else {
            throw new NullPointerException("You do not have any registered prisatra account at the moment.");
        }
    }
}
