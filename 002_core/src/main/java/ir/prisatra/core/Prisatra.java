/*
 * Entry point that owns the application Context. startService stores the Context and a one-shot
 * initialize listener, then starts the service. initialize configures log collection, creates and
 * starts the core through PrisatraManager, and fires that listener once. The remaining methods
 * forward to PrisatraManager or the core.
 */
package ir.prisatra.core;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import org.linphone.core.LinphoneCoreFactory;

public final class Prisatra {
    private static final String TAG = Prisatra.class.getName();
    /**
     * Static, so it survives between startService and initialize. It is cleared after it fires
     * once.
     */
    private static PrisatraInitializeListener sPrisatraInitializeListener;

    private static Prisatra sInstance;
    private Context context;

    private Prisatra() {
    }

    @NonNull
    public static synchronized Prisatra getInstance() {
        if (sInstance == null) {
            sInstance = new Prisatra();
        }
        return sInstance;
    }

    Context getContext() {
        return context;
    }

    public void startService(@NonNull Context context, @NonNull Intent startServiceIntent, @NonNull PrisatraInitializeListener prisatraListener) {
        // The Context is stored before starting the service so that getContext works for code that
        // runs during initialization.
        this.context = context;
        sPrisatraInitializeListener = prisatraListener;
        context.startService(startServiceIntent);
    }

    /**
     * The config manager context and log collection are set before PrisatraManager.createAndStart
     * creates the core.
     */
    public void initialize(@NonNull Context context, @NonNull PrisatraConnectivityListener prisatraConnectivityListener) {
        this.context = context;
        PrisatraConfigManager.instance().setContext(context);
        // Logs are collected into the app's private files directory.
        LinphoneCoreFactory.instance().setLogCollectionPath(context.getFilesDir().getAbsolutePath());
        LinphoneCoreFactory.instance().enableLogCollection(true);
        LinphoneCoreFactory.instance().setDebugMode(true, "Core");
        PrisatraManager.createAndStart(context);

        // The listener fires only if startService set it first. A direct initialize call without
        // startService skips it.
        if (sPrisatraInitializeListener != null) {
            sPrisatraInitializeListener.onInitializeCompleted();
        }

        // The connectivity listener is set after onInitializeCompleted, so code in that callback
        // cannot yet rely on it.
        PrisatraManager.setPrisatraConnectivityListener(prisatraConnectivityListener);
        sPrisatraInitializeListener = null;
        System.gc();
    }

    public void destroyPrisatra() {
        if (sInstance != null) {
            PrisatraManager.destroy();
        }
    }

    public void connectivityChanged() {
        PrisatraManager.getInstance().connectivityChanged();
    }

    public void refreshRegisterPrisatra() {
        // Asks the core to refresh all registrations. It requires the core to exist already.
        PrisatraManager.getLc().refreshRegisters();
    }

}
