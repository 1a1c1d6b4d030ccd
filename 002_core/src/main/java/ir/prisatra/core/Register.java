/*
 * Registers one SIP account with the core in stages. registerAccount validates and stores the
 * credentials, removes existing accounts, and after REGISTRATION_DELAY fetches a Config over HTTP.
 * registerToSIP then saves an account built from that Config's proxy and transport. clientListener
 * reports the core's registration result to the RegisterListener. The singleton keeps the
 * credentials and listener in fields between stages, so a new registerAccount call overwrites
 * those of a pending one. Failures remove the accounts and call destroy.
 */
package ir.prisatra.core;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;

import retrofit2.Callback;
import retrofit2.Response;

public class Register {
    private static final String TAG = Register.class.getName();
    private static Register sInstance;

    private String clientUsername;
    private String domain;
    private String clientPassword;

    private RegisterListener registerListener;



    private Register() {
    }

    @NonNull
    public static synchronized Register getInstance() {
        if (sInstance == null) {
            sInstance = new Register();
        }
        return sInstance;
    }

    public void registerAccount(@NonNull String clientUsername, @NonNull String domain, @NonNull String clientPassword, @NonNull RegisterListener registerListener)
            throws IllegalArgumentException {

        // The user name is encoded before it is stored and validated, so the SIP identity and the
        // account use the encoded form.
        clientUsername = PrisatraUtils.encode(clientUsername);
        this.clientUsername = clientUsername;
        this.domain = domain;
        this.clientPassword = clientPassword;
        this.registerListener = registerListener;

        // The fields are assigned before validation, so invalid values remain stored when this
        // throws IllegalArgumentException.
        validateParameters();

        Logger.d(TAG, "Number of Accounts before registering : " + getAccountCount());
        // Removing old accounts first keeps the count below two, the limit that registerToSIP
        // checks.
        deleteAccountsIfExist();
        // new Handler() binds to the calling thread's Looper, so registerAccount must run on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getPrisatraConfig();
            }
        },PrisatraConstants.REGISTRATION_DELAY);
    }

    public void registerAccount(@NonNull String clientUsername, @NonNull String clientPassword, @NonNull RegisterListener registerListener)
            throws IllegalArgumentException {
        // Uses a fixed default domain.
        registerAccount(clientUsername, "sip.voipservice.example", clientPassword, registerListener);
    }



    private void getPrisatraConfig() {
        HttpManager.getPrisatraConfig(new Callback<Config>() {
            @Override
            public void onResponse(retrofit2.Call<Config> call, Response<Config> response) {
                // A non-2xx status is treated like a network failure.
                if (response.isSuccessful()) {
                    Config config = response.body();
                    try {
                        registerToSIP(config);
                    } catch (UnsupportedEncodingException e) {
                        // An encoding failure is only printed, and the listener gets no callback.
                        e.printStackTrace();
                    }
                } else {
                    deleteAccountsIfExist();
                    // registerFailed must run before destroy, because destroy nulls
                    // registerListener and registerFailed throws when it is null.
                    registerFailed();
                    destroy();
                }
            }
            @Override
            public void onFailure(retrofit2.Call<Config> call, Throwable t) {
                deleteAccountsIfExist();
                registerFailed();
                destroy();
            }
        });
    }


    private void registerToSIP(Config config) throws UnsupportedEncodingException {
        // The identity is only logged. The account itself is built from the same fields by
        // AccountBuilder.
        String identity = "sip:" + this.clientUsername + "@" + this.domain;
        Logger.i(TAG, "registering client into sip: identity = > " + identity);

        // The listener is attached before the count check, so it stays attached when the method
        // returns early.
        getLc().addListener(clientListener);

        // If two or more accounts already exist, no account is saved and no result is reported
        // from this path.
        if (getAccountCount() >= 2) {
            return;
        }

        org.linphone.core.LinphoneAddress.TransportType transportType = null;

        // Any value other than tcp, tls or udp leaves transportType null, and that null is passed
        // to the builder.
        switch (config.getTransport()) {
            case "tcp":
                transportType = org.linphone.core.LinphoneAddress.TransportType.LinphoneTransportTcp;
                break;
            case "tls":
                transportType = org.linphone.core.LinphoneAddress.TransportType.LinphoneTransportTls;
                break;
            case "udp":
                transportType = org.linphone.core.LinphoneAddress.TransportType.LinphoneTransportUdp;
                break;
        }

        // This bracketed SIP route string is only logged. The builder receives the plain form
        // "addr:port".
        String address = String.format(Locale.US, "<sip:%s:%s;transport=%s>", config.getProxyAddr(), config.getProxyPort(), config.getTransport());
        Logger.e(TAG, address);


        PrisatraConfigManager.AccountBuilder builder = new PrisatraConfigManager.AccountBuilder(PrisatraManager.getLc())
                .setUsername(this.clientUsername)
                .setDomain(this.domain)
                .setHa1(null) // ha1 is not used
                .setExpires("3600")
                .setPassword(this.clientPassword)
                .setProxy(String.format(Locale.US, "%s:%s", config.getProxyAddr(), config.getProxyPort()))
                .setTransport(transportType);

        try {
            builder.saveNewAccount();
        } catch (LinphoneCoreException ex) {
            Logger.e(TAG, "Error in save new account", ex);
            getLc().removeListener(clientListener);
            // The listener is null-checked here, unlike in registerFailed, which throws when it is
            // null.
            if (registerListener != null) {
                registerListener.onRegisterFailed();
            }
            destroy();
        }

    }

    /**
     * After this, registerSuccessful and registerFailed throw NullPointerException, because
     * registerListener is null. clientListener stays for the next registration.
     */
    private void destroy() {
        registerListener = null;
        System.gc();
    }

    /**
     * Handles only RegistrationOk and RegistrationFailed and ignores other states. In both handled
     * cases it removes itself, so one registration produces at most one reported result.
     */
    private LinphoneCoreListenerBase clientListener = new LinphoneCoreListenerBase() {

        @Override
        public void registrationState(org.linphone.core.LinphoneCore lc, org.linphone.core.LinphoneProxyConfig cfg,
                                      org.linphone.core.LinphoneCore.RegistrationState state, String message) {
            if (state == org.linphone.core.LinphoneCore.RegistrationState.RegistrationOk) {
                Logger.d(TAG, "client account has been registered into sip , OK ! " + message);

                // The account at index 0 becomes the default before success is reported. After
                // deleteAccountsIfExist, it is the only one.
                setDefaultAccount();
                registerSuccessful();

                Logger.d(TAG, "Number of Accounts on registering completion  : " + getAccountCount());

                // Removal comes after registerSuccessful, so if that call throws, the listener
                // stays attached.
                getLc().removeListener(clientListener);

            }
            if (state == org.linphone.core.LinphoneCore.RegistrationState.RegistrationFailed) {
                Logger.e(TAG, "client account has not been registered into sip , FAILED ! " + message);

                deleteAccountsIfExist();
                registerFailed();

                getLc().removeListener(clientListener);

                Logger.d(TAG, "Number of Accounts on registering completion : " + getAccountCount());
            }
        }
    };


    private int getAccountCount() {
        // Returns 0 when the core is not instantiated, which also keeps deleteAccountsIfExist from
        // calling methods on a null core.
        if (getLc() == null || getLc().getProxyConfigList() == null) {
            return 0;
        }
        return getLc().getProxyConfigList().length;
    }

    private void deleteAccountsIfExist() {
        Logger.w(TAG, "On Removing accounts : Total account : " + getAccountCount());

        // The count is read once, and index 0 is removed on each pass because the list shifts
        // after each removal. For example, with two accounts, pass one removes the first, and pass
        // two removes the former second, now at index 0.
        for (int i = 0, accountCount = getAccountCount(); i < accountCount; i++) {
            // The auth info is looked up before its proxy config is removed, because getAuthInfo
            // reads the identity from the proxy at that index.
            org.linphone.core.LinphoneAuthInfo authInfo = getAuthInfo(0);
            if (authInfo != null) {
                getLc().removeAuthInfo(authInfo);
            }

            org.linphone.core.LinphoneProxyConfig proxyCfg = getProxyConfig(0);
            if (proxyCfg != null) {
                getLc().removeProxyConfig(proxyCfg);
            }

            // Once the last account is gone, the default proxy is cleared as well.
            if (getAccountCount() == 0) {
                getLc().setDefaultProxyConfig(null);
            }
        }
        Logger.w(TAG, "After Removing accounts : Total account : " + getAccountCount());
    }

    @Nullable
    private org.linphone.core.LinphoneAuthInfo getAuthInfo(int accountIndex) {

        org.linphone.core.LinphoneProxyConfig prxCfg = getProxyConfig(accountIndex);
        if (prxCfg == null) {
            return null;
        }
        try {
            org.linphone.core.LinphoneAddress addr = org.linphone.core.LinphoneCoreFactory.instance().createLinphoneAddress(prxCfg.getIdentity());
            // Matches the auth info by the identity's user name and domain, with a null realm.
            return getLc().findAuthInfo(addr.getUserName(), null, addr.getDomain());
        } catch (org.linphone.core.LinphoneCoreException e) {
            Logger.e(TAG, "Error on getting authentication of account", e);
            return null;
        }
    }

    @Nullable
    private org.linphone.core.LinphoneProxyConfig getProxyConfig(int accountIndex) {
        org.linphone.core.LinphoneProxyConfig[] prxCfgs = getLc().getProxyConfigList();
        // An out-of-range index, including any index on an empty list, yields null rather than an
        // exception.
        if (accountIndex >= 0 && accountIndex < prxCfgs.length) {
            return prxCfgs[accountIndex];
        }
        return null;
    }

    private void setDefaultAccount() {
        getLc().setDefaultProxyConfig(getProxyConfig(0));
    }


    /**
     * Returns null until PrisatraManager is instantiated.
     */
    @Nullable
    private org.linphone.core.LinphoneCore getLc() {
        if (!PrisatraManager.isInstantiated()) {
            return null;
        }
        return PrisatraManager.getLc();
    }

    private void validateParameters() {
        // Checks run in order: user name, then domain, then password, and the first failure
        // throws. TextUtils.isEmpty treats null and "" as invalid.
        if (!isClientUsernameValid(this.clientUsername))
            throw new IllegalArgumentException("Client username is not valid !");

        if (!isDomainValid(this.domain))
            throw new IllegalArgumentException("Domain is not valid !");

        if (!isClientPasswordValid(this.clientPassword))
            throw new IllegalArgumentException("Client password is not valid !");
    }

    private boolean isClientUsernameValid(String clientUsername) {
        return !TextUtils.isEmpty(clientUsername);
    }

    private boolean isDomainValid(String domain) {
        return !TextUtils.isEmpty(domain);
    }

    private boolean isClientPasswordValid(String clientPassword) {
        return !TextUtils.isEmpty(clientPassword);
    }


    private void registerSuccessful() {
        if (registerListener == null) {
            throw new NullPointerException("Register listener is null.");
        }
        registerListener.onRegisterSuccessful();
    }

    private void registerFailed() {
        if (registerListener == null) {
            throw new NullPointerException("Register listener is null.");
        }
        registerListener.onRegisterFailed();
    }
}
