package ir.prisatra.core;

/**
 * Called from Prisatra.initialize when set by startService, then cleared.
 */
public interface PrisatraInitializeListener {
    void onInitializeCompleted();
}
