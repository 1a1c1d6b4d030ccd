package ir.prisatra.core;

/**
 * Online and offline notifications, registered through Prisatra.initialize.
 */
public interface PrisatraConnectivityListener {
    void onUserIsOnline();
    void onUserIsOffline();
}
