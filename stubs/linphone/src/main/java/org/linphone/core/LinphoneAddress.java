/*
 * Stand-in for the Linphone SDK (stubs/linphone, see README.md): not Linphone's code, only the
 * members that this project calls, doing their work in memory.
 */
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinphoneAddress {
    public enum TransportType {
        LinphoneTransportUdp, LinphoneTransportTcp, LinphoneTransportTls
    }

    /** An optional quoted display name, then sip:[user@]host[:port][;parameters], in <> or not. */
    private static final Pattern FORMAT = Pattern.compile("(?:\"([^\"]*)\"\\s*)?<?sip:(?:([^@;<>\\s]+)@)?([^@;<>\\s]+)(?:;[^<>]*)?>?");

    private final String displayName;
    private final String userName;
    private final String domain;

    private LinphoneAddress(String displayName, String userName, String domain) {
        this.displayName = displayName;
        this.userName = userName;
        this.domain = domain;
    }

    static LinphoneAddress parse(String address) throws LinphoneCoreException {
        Matcher m = FORMAT.matcher(address == null ? "" : address.trim());
        if (!m.matches()) {
            throw new LinphoneCoreException("Cannot read address " + address);
        }
        return new LinphoneAddress(m.group(1), m.group(2), m.group(3));
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserName() {
        return userName;
    }

    /** The host, with the port when one is given. */
    public String getDomain() {
        // Linphone's getDomain gives the host alone, with the port from getPort; here a given port
        // stays in the domain.
        return domain;
    }

    public String asStringUriOnly() {
        return "sip:" + (userName == null ? "" : userName + "@") + domain;
    }

    @Override
    public String toString() {
        return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }
}
