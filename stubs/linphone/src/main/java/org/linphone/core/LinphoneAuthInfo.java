/*
 * Stand-in for the Linphone SDK (stubs/linphone, see README.md): not Linphone's code, only the
 * members that this project calls, doing their work in memory.
 */
package org.linphone.core;

public class LinphoneAuthInfo {
    final String username;
    final String password;
    final String domain;

    /**
     * Keeps no userid, ha1 or realm, unlike Linphone's.
     */
    LinphoneAuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }
}
