/*
 * Shared Robolectric fixture for the SDK tests. setUpApp builds a Wi-Fi network and a throwaway
 * certificate, trusted through a temporary PKCS12 trust store. It also starts a MockWebServer that
 * serves HTTPS and is set as the JVM's HTTPS proxy, plus a SipServer with alice and bob. Tests
 * call start() to launch the SDK through AppService, register() to queue a config response and
 * wait for the listener, and waitFor() to step the main looper and any Phone cores. The order
 * matters: start() comes before register(), and each config request needs its own serve().
 * tearDownApp destroys the SDK, the extra cores and the server.
 */
package ir.prisatra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.SipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app's side under Robolectric: a Wi-Fi network, the config server over HTTPS behind the proxy settings,
 * a SipServer with the accounts alice and bob, and the app's own Service that initializes the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static final String DOMAIN = "example.org";
    static final String PROXY = "sip.test:5060";
    /**
     * Config body the SDK fetches: proxy host and port, both as strings, plus the transport. They
     * name PROXY, where sipServer listens.
     */
    static final String CONFIG = "{\"proxy_addr\": \"sip.test\", \"proxy_port\": \"5060\", \"transport\": \"tcp\"}";

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * One recorder per test. start() hands its proxy to AppService, so online and offline
     * callbacks from every start() land in it.
     */
    final Recorder connectivity = new Recorder();
    final MockWebServer configServer = new MockWebServer();
    /**
     * Cores made by Phone: waitFor iterates them and tearDownApp destroys them.
     */
    final List<LinphoneCore> phones = new CopyOnWriteArrayList<>();
    SipServer sipServer;

    /** The app's Service: its onCreate initializes the SDK. */
    public static class AppService extends Service {
        /**
         * Static because Robolectric builds the Service itself, so start() must set this before
         * create() runs onCreate.
         */
        static PrisatraConnectivityListener connectivityListener;

        @Override
        public void onCreate() {
            Prisatra.getInstance().initialize(this, connectivityListener);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Before
    public void setUpApp() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, true);
        // The name matches the host the SDK asks the proxy to reach (see the CONNECT line in
        // RegisterTest), so the TLS handshake inside the tunnel succeeds.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("connect.provider.example").build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store to fill.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("config", certificate.certificate());
        File file = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, "test".toCharArray());
        }
        // Points the JVM's default trust store at that file, so the certificate is accepted
        // without changing the SDK's HTTP code.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "test");
        // The true argument makes the server act as a tunnelling proxy. It first answers CONNECT
        // in plain text, then switches the socket to TLS at a response with UPGRADE_TO_SSL_AT_END.
        configServer.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        configServer.start();
        // The same server is the HTTPS proxy, so both the CONNECT and the tunnelled GET reach
        // configServer.
        System.setProperty("https.proxyHost", configServer.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(configServer.getPort()));
        sipServer = new SipServer(PROXY);
        sipServer.addAccount("alice", DOMAIN, "secret");
        sipServer.addAccount("bob", DOMAIN, "bobpw");
    }

    @After
    public void tearDownApp() throws Exception {
        Prisatra.getInstance().destroyPrisatra();
        for (LinphoneCore phone : phones) {
            phone.destroy();
        }
        configServer.shutdown();
    }

    void setNetwork(int type, int subtype, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The last two arguments are isAvailable and isConnected. With connected false, the
        // network stays available but reports DISCONNECTED.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, subtype, true, connected));
    }

    /** Prisatra.startService with an Intent for the app's Service, then the Service as Android builds it. */
    Recorder start() {
        Recorder initialize = new Recorder();
        AppService.connectivityListener = connectivity.as(PrisatraConnectivityListener.class);
        Intent intent = new Intent(context, AppService.class);
        // Robolectric does not run a Service on startService, so buildService(...).create() plays
        // Android's part and its onCreate initializes the SDK.
        Prisatra.getInstance().startService(context, intent, initialize.as(PrisatraInitializeListener.class));
        Robolectric.buildService(AppService.class, intent).create();
        return initialize;
    }

    /** The config server's next response, after the proxy's tunnel. */
    void serve(MockResponse response) {
        // Every config request takes two queued responses. The first answers the proxy CONNECT and
        // upgrades to TLS, and the second answers the GET inside the tunnel.
        configServer.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        configServer.enqueue(response);
    }

    /** Registers the user on DOMAIN with the config server's response (none: the server is gone). */
    Recorder register(String user, String password, MockResponse response) {
        // Nothing is queued for null, so the request gets no answer from the server; tests pass
        // null only after shutting it down.
        if (response != null) {
            serve(response);
        }
        Recorder listener = new Recorder();
        Register.getInstance().registerAccount(user, DOMAIN, password, listener.as(RegisterListener.class));
        // Waits for the first callback of any kind. The returned events are what had arrived by
        // then, and later callbacks can still follow.
        waitFor(() -> !listener.events.isEmpty());
        return listener;
    }

    Recorder register(String user, String password) {
        return register(user, password, new MockResponse().setBody(CONFIG));
    }

    void startAsAlice() {
        start();
        assertEquals("[onRegisterSuccessful]", register("alice", "secret").events.toString());
    }

    /** Runs the main looper and the other phones until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        // Ten seconds of real time. Each round moves the main looper 100 ms of simulated time and
        // sleeps 10 ms, so work on other threads can finish.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (LinphoneCore phone : phones) {
                // The other cores report only when iterated, so they are stepped before the main
                // looper runs.
                phone.iterate();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of a silent exit.
                throw new AssertionError(e);
            }
        }
    }

    /** Another stand-in core, registered on the same SipServer: the other phone. */
    class Phone implements LinphoneCoreListener {
        /**
         * This Phone is the core's listener, so the callbacks below fill events.
         */
        final LinphoneCore lc = LinphoneCoreFactory.instance().createLinphoneCore(this, context);
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * The most recent call, room and message seen, kept for a test to act on.
         */
        volatile LinphoneCall call;
        volatile LinphoneChatRoom room;
        volatile LinphoneChatMessage message;

        Phone(String identity, String user, String password) throws Exception {
            lc.addAuthInfo(LinphoneCoreFactory.instance().createAuthInfo(user, null, password, null, null, DOMAIN));
            // The last argument true enables registration through PROXY over TCP, the transport
            // CONFIG names.
            lc.addProxyConfig(lc.createProxyConfig(identity, "<sip:" + PROXY + ";transport=tcp>", null, true));
            // Added to phones so waitFor iterates this core and tearDownApp destroys it.
            phones.add(lc);
        }

        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
            this.call = call;
            events.add(state.name());
        }

        @Override
        public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
            this.room = cr;
            this.message = message;
            events.add("message");
        }

        @Override
        public void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr) {
            events.add("composing");
        }

        @Override
        public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {
            // The tone comes as an int and is stored as its character, e.g. 53 becomes "dtmf 5".
            events.add("dtmf " + (char) dtmf);
        }
    }

    Phone bob() throws Exception {
        // The display name means remote addresses seen by the SDK under test carry "Bob".
        return new Phone("\"Bob\" <sip:bob@" + DOMAIN + ">", "bob", "bobpw");
    }
}
