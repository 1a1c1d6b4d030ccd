/*
 * Stand-in for the Linphone SDK (stubs/linphone, see README.md): not Linphone's code, only the
 * members that this project calls, doing their work in memory.
 */
package org.linphone.mediastream;

public final class Version {
    private Version() {
    }

    /**
     * This is fixed at true in this stub; Linphone's answer depends on the device and build.
     */
    public static boolean isVideoCapable() {
        return true;
    }

    public static boolean isHDVideoCapable() {
        return Runtime.getRuntime().availableProcessors() >= 2;
    }
}
