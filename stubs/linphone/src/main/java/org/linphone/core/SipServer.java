/*
 * Stand-in for the Linphone SDK (stubs/linphone, see README.md): not Linphone's code, only the
 * members that this project calls, doing their work in memory.
 */
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in only, for the provider's SIP server: listens (in memory) at host:port, keeps accounts and
 * which core has registered each sip:user@domain, and routes calls and messages to it.
 */
public class SipServer {
    private static final Map<String, SipServer> SERVERS = new HashMap<>();

    private final Map<String, String> passwords = new HashMap<>();
    final Map<String, LinphoneCore> registered = new HashMap<>();

    /** Listens at hostPort, replacing any server there before. */
    public SipServer(String hostPort) {
        synchronized (LinphoneCore.LOCK) {
            SERVERS.put(hostPort, this);
        }
    }

    public void addAccount(String username, String domain, String password) {
        synchronized (LinphoneCore.LOCK) {
            passwords.put(username + "@" + domain, password);
        }
    }

    static SipServer at(String hostPort) {
        return SERVERS.get(hostPort);
    }

    boolean accepts(String userAtDomain, String password) {
        return password != null && password.equals(passwords.get(userAtDomain));
    }
}
