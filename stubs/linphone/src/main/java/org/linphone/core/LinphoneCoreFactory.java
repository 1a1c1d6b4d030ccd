/*
 * Stand-in for the Linphone SDK (stubs/linphone, see README.md): not Linphone's code, only the
 * members that this project calls, doing their work in memory.
 */
package org.linphone.core;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

    private String debugTag;
    private String logCollectionPath;
    private boolean logCollection;

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    /**
     * The context is ignored in this stub; Linphone needs the Android context to set up its core.
     */
    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, Object context) {
        return new LinphoneCore(listener);
    }

    public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
        return LinphoneAddress.parse(address);
    }

    /**
     * The userid, ha1 and realm are dropped in this stub, unlike Linphone, which uses them in
     * digest authentication.
     */
    public LinphoneAuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new LinphoneAuthInfo(username, passwd, domain);
    }

    /** With debug on, the stand-in's log lines go to android.util.Log under the tag. */
    public void setDebugMode(boolean enable, String tag) {
        debugTag = enable ? tag : null;
    }

    public void setLogCollectionPath(String path) {
        logCollectionPath = path;
    }

    /** With log collection on, log lines are also appended to linphone.log in the collection path. */
    public void enableLogCollection(boolean enable) {
        logCollection = enable;
    }

    synchronized void log(String line) {
        if (debugTag != null) {
            android.util.Log.i(debugTag, line);
        }
        if (logCollection && logCollectionPath != null) {
            try (FileWriter writer = new FileWriter(new File(logCollectionPath, "linphone.log"), true)) {
                writer.write(line + "\n");
            } catch (IOException e) {
                android.util.Log.w("Linphone", "Could not collect log", e);
            }
        }
    }
}
