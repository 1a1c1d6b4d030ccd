/*
 * Holds a lazily created singleton with a settable Context, plus a builder that collects SIP
 * account fields and writes them into a core in one step. A caller fills the builder through
 * chained setters and then calls saveNewAccount. That method turns the fields into an identity, a
 * bracketed proxy address with a transport parameter, auth info and a registering proxy config.
 */
package ir.prisatra.core;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Locale;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Singleton that keeps the Context and saves new SIP accounts into the core.
 */
final class PrisatraConfigManager {
    private static PrisatraConfigManager sInstance;

    private Context context;

    private PrisatraConfigManager() {
    }

    @NonNull
    static synchronized PrisatraConfigManager instance() {
        if (sInstance == null) {
            sInstance = new PrisatraConfigManager();
        }
        return sInstance;
    }

    void setContext(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Fields stay null until set, and only transport has a fallback. A missing username, domain or
     * proxy is written into the address as the text null, and a missing expires fails in parseInt.
     */
    static class AccountBuilder {
        private final LinphoneCore lc;
        private String username;
        private String domain;
        private String ha1;
        private String password;
        private String expires;
        private String proxy;
        private LinphoneAddress.TransportType transport;

        AccountBuilder(@NonNull LinphoneCore lc) {
            this.lc = lc;
        }

        AccountBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        AccountBuilder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        AccountBuilder setHa1(String ha1) {
            this.ha1 = ha1;
            return this;
        }

        AccountBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        AccountBuilder setExpires(String expires) {
            this.expires = expires;
            return this;
        }

        /** host:port of the SIP proxy. */
        AccountBuilder setProxy(String proxy) {
            this.proxy = proxy;
            return this;
        }

        /** A null transport takes PrisatraConstants.TRANSPORT_TYPE. */
        AccountBuilder setTransport(LinphoneAddress.TransportType transport) {
            this.transport = transport;
            return this;
        }

        /**
         * Adds the auth info and a proxy config for sip:username@domain with registration on.
         */
        void saveNewAccount() throws LinphoneCoreException {
            // Anything but TLS or UDP, including TCP and any other transport type, maps to "tcp".
            LinphoneAddress.TransportType type = transport == null ? PrisatraConstants.TRANSPORT_TYPE : transport;
            String transportName = type == LinphoneAddress.TransportType.LinphoneTransportTls ? "tls"
                    : type == LinphoneAddress.TransportType.LinphoneTransportUdp ? "udp" : "tcp";
            String identity = "sip:" + username + "@" + domain;
            // For proxy "host:5060" over TLS this gives "<sip:host:5060;transport=tls>".
            String proxyAddress = String.format(Locale.US, "<sip:%s;transport=%s>", proxy, transportName);

            LinphoneProxyConfig proxyConfig = lc.createProxyConfig(identity, proxyAddress, null, true);
            // parseInt throws NumberFormatException for a null or non-numeric expires. It runs
            // before anything is added to the core, so a bad value leaves the core untouched.
            proxyConfig.setExpires(Integer.parseInt(expires));
            // Auth info goes in before the proxy config, so the credentials are already in the
            // core when the new config, created with registration on, starts registering.
            lc.addAuthInfo(LinphoneCoreFactory.instance().createAuthInfo(username, null, password, ha1, null, domain));
            lc.addProxyConfig(proxyConfig);
        }
    }
}
