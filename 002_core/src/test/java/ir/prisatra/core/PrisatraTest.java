/*
 * Checks the manager's lifecycle and the connectivity events it reports. It covers a single
 * initialization callback, registration results reaching the connectivity recorder on the main
 * thread, reachability following the simulated network, and a failed re-registration after the
 * server's account changes.
 */
package ir.prisatra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.linphone.core.LinphoneCore;

/** Start, connectivity, registering again, teardown. */
public class PrisatraTest extends SdkTestBase {

    @Test
    public void startServiceInitializesOnceAndTheCoreIterates() throws Exception {
        Recorder initialize = start();
        assertEquals("[onInitializeCompleted]", initialize.events.toString());
        assertTrue(PrisatraManager.isInstantiated());

        // Only the iterating core hands this account's failed registration on to the app.
        LinphoneCore lc = PrisatraManager.getLc();
        // This account points to an unreachable proxy, so its registration fails and reports
        // offline.
        lc.addProxyConfig(lc.createProxyConfig("sip:carol@" + DOMAIN, "<sip:nowhere:5060>", null, true));
        waitFor(() -> connectivity.events.contains("onUserIsOffline"));
        assertFalse(connectivity.offMainThread);

        Prisatra.getInstance().destroyPrisatra();
        assertFalse(PrisatraManager.isInstantiated());
        // Teardown adds no second initialization event.
        assertEquals(1, initialize.events.size());
    }

    @Test
    public void connectivityFollowsTheNetwork() {
        startAsAlice();
        waitFor(() -> connectivity.events.contains("onUserIsOnline"));
        connectivity.events.clear();

        // A Wi-Fi network that is not connected makes the core unreachable once
        // connectivityChanged is called.
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, false);
        Prisatra.getInstance().connectivityChanged();
        waitFor(() -> connectivity.events.contains("onUserIsOffline"));
        assertFalse(PrisatraManager.getLc().isNetworkReachable());

        setNetwork(ConnectivityManager.TYPE_WIFI, 0, true);
        Prisatra.getInstance().connectivityChanged();
        waitFor(() -> connectivity.events.contains("onUserIsOnline"));
    }

    @Test
    public void refreshRegisterRegistersTheAccountAgain() {
        startAsAlice();
        waitFor(() -> connectivity.events.contains("onUserIsOnline"));
        connectivity.events.clear();
        // The server's account for alice changes, so registering again with the old credentials
        // fails and reports offline.
        sipServer.addAccount("alice", DOMAIN, "changed");

        Prisatra.getInstance().refreshRegisterPrisatra();
        waitFor(() -> connectivity.events.contains("onUserIsOffline"));
    }
}
