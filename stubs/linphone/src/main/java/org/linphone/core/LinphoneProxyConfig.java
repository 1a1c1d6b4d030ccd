/*
 * Stand-in for the Linphone SDK (stubs/linphone, see README.md): not Linphone's code, only the
 * members that this project calls, doing their work in memory.
 */
package org.linphone.core;

public class LinphoneProxyConfig {
    private final String identity;
    private final LinphoneAddress address;
    final String proxyHostPort;
    final boolean registerEnabled;
    private int expires = 3600;
    /** The server that this account is registered on, null while not registered. */
    SipServer server;

    LinphoneProxyConfig(String identity, String proxy, boolean registerEnabled) throws LinphoneCoreException {
        this.identity = identity;
        this.address = LinphoneAddress.parse(identity);
        this.proxyHostPort = LinphoneAddress.parse(proxy).getDomain();
        this.registerEnabled = registerEnabled;
    }

    public String getIdentity() {
        return identity;
    }

    public LinphoneAddress getAddress() {
        return address;
    }

    public String getDomain() {
        return address.getDomain();
    }

    /**
     * The value is kept but never read in this stub, so registrations never expire, unlike
     * Linphone, which sends it with each REGISTER.
     */
    public void setExpires(int delay) {
        expires = delay;
    }

    /** Strips spaces, dashes, dots and brackets from a phone number; anything else is returned as is. */
    public String normalizePhoneNumber(String number) {
        return number.matches("\\+?[0-9 ().-]+") ? number.replaceAll("[ ().-]", "") : number;
    }

    String key() {
        return address.getUserName() + "@" + address.getDomain();
    }
}
