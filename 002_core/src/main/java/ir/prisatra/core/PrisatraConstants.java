/*
 * Shared constants for the core setup and the timing of Register.
 */
package ir.prisatra.core;

final class PrisatraConstants {

    static final org.linphone.core.LinphoneAddress.TransportType TRANSPORT_TYPE = org.linphone.core.LinphoneAddress.TransportType.LinphoneTransportTcp;

    /**
     * In milliseconds. Register waits this long after deleting accounts before it fetches the
     * config.
     */
    static final long REGISTRATION_DELAY = 1000;
}
