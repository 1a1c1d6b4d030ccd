/*
 * Stand-in for the Linphone SDK (stubs/linphone, see README.md): not Linphone's code, only the
 * members that this project calls, doing their work in memory.
 */
package org.linphone.mediastream;

public final class Log {
    private Log() {
    }

    public static void i(Object... objects) {
        StringBuilder line = new StringBuilder();
        for (Object o : objects) {
            line.append(line.length() > 0 ? " " : "").append(o);
        }
        android.util.Log.i("Linphone", line.toString());
    }
}
