/*
 * Runs the example end to end as a JUnit test. It sets up a network, an HTTPS config server that
 * is also the JVM's HTTPS proxy, and a SipServer, then drives the SDK as an app would. The steps
 * are strictly ordered: start and create ExampleService, then register. Only on success does it
 * start a core for the peer, place a call until it is released, then send a text until it is read.
 * Every SDK listener is a printing proxy that logs to stdout and appends the callback name to
 * events, which runUntil polls while stepping the main looper and the peer's core.
 */
package ir.prisatra.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import ir.prisatra.core.CallListener;
import ir.prisatra.core.CallManager;
import ir.prisatra.core.Message;
import ir.prisatra.core.MessageListener;
import ir.prisatra.core.MessageManager;
import ir.prisatra.core.Prisatra;
import ir.prisatra.core.Register;
import ir.prisatra.core.RegisterListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.SipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The example, with Robolectric standing in for Android: the app starts the SDK, registers the user,
 * calls the other phone and sends it a text. -Duser, -Dpassword, -Dpeer and -Dtext give other input.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    static final String DOMAIN = "sip.voipservice.example";
    /**
     * Callback names from every printing listener, in arrival order, for runUntil to test.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Null until registration succeeds, and runUntil iterates it only once set.
     */
    LinphoneCore otherPhone;

    @Test
    public void run() throws Exception {
        // The defaults match the accounts added to sipServer below.
        String user = System.getProperty("user", "alice");
        String password = System.getProperty("password", "secret");
        String peer = System.getProperty("peer", "bob");
        String text = System.getProperty("text", "Hello from the example");

        // The host: a phone on Wi-Fi, the config server (HTTPS, its certificate trusted), the SIP server with two accounts.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // The name matches the host the SDK reaches through the proxy, so the tunnelled TLS
        // handshake succeeds.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("connect.provider.example").build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("config", certificate.certificate());
        File trustFile = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trustStore.store(out, "example".toCharArray());
        }
        // The JVM's default trust store becomes this file, so the certificate is accepted.
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "example");
        MockWebServer configServer = new MockWebServer();
        // true: the server expects a proxy CONNECT first. It answers with the
        // UPGRADE_TO_SSL_AT_END response and then speaks TLS.
        configServer.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        configServer.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        // Only these two responses are queued, enough for exactly one config fetch. The body
        // points the SDK at the SipServer below.
        configServer.enqueue(new MockResponse().setBody("{\"proxy_addr\": \"sip.example.test\", \"proxy_port\": \"5060\", \"transport\": \"tcp\"}"));
        configServer.start();
        // The config server doubles as the HTTPS proxy.
        System.setProperty("https.proxyHost", configServer.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(configServer.getPort()));
        SipServer sipServer = new SipServer("sip.example.test:5060");
        sipServer.addAccount("alice", DOMAIN, "secret");
        sipServer.addAccount("bob", DOMAIN, "bobpw");

        // The app.
        Intent intent = new Intent(app, ExampleService.class);
        Prisatra.getInstance().startService(app, intent, () -> System.out.println("initialized"));
        Robolectric.buildService(ExampleService.class, intent).create();
        // No domain is given, so the SDK uses its default domain, the same value as DOMAIN, where
        // alice and bob were added.
        Register.getInstance().registerAccount(user, password, printing(RegisterListener.class));
        // Waits for the first register callback, success or failure.
        runUntil(() -> !events.isEmpty());
        if (events.contains("onRegisterSuccessful")) {
            // The peer's core exists only from here, and it registers as runUntil iterates it.
            startOtherPhone(peer);
            CallManager.getInstance().addCallListener(printing(CallListener.class));
            // The peer answers at IncomingReceived and hangs up a second after StreamsRunning, so
            // onCallReleased ends the next wait.
            CallManager.getInstance().newOutgoingVoiceCall(peer);
            runUntil(() -> events.contains("onCallReleased"));

            MessageManager.getInstance().addMessageListener(printing(MessageListener.class));
            MessageManager.getInstance().generatePrisatraMessageId();
            MessageManager.getInstance().sendTextMessage(peer, text);
            // The peer marks its room read as soon as the text arrives, and the wait ends when the
            // SDK reports onMessageReadByUser.
            runUntil(() -> events.contains("onMessageReadByUser"));
        }
        // Reached whether or not registration succeeded, and also after a wait that ran out, since
        // runUntil never fails.
        Prisatra.getInstance().destroyPrisatra();
        configServer.shutdown();
    }

    /** A listener that prints each callback with its first argument. */
    <T> T printing(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // A Message argument prints its text and a String prints as is. Other types, and
            // callbacks with no arguments, print nothing after the name.
            Object arg = args == null ? "" : args[0] instanceof Message ? ((Message) args[0]).getText() : args[0] instanceof String ? args[0] : "";
            System.out.println(method.getName() + " " + arg);
            events.add(method.getName());
            return null;
        }));
    }

    /** The other phone: answers a call and hangs up after a moment, and reads the text it gets. */
    void startOtherPhone(String peer) throws LinphoneCoreException {
        // A second core with a null Context. Its listener runs only inside iterate(), on the
        // thread that runs runUntil.
        otherPhone = LinphoneCoreFactory.instance().createLinphoneCore(new LinphoneCoreListener() {
            @Override
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
                try {
                    if (state == LinphoneCall.State.IncomingReceived) {
                        lc.acceptCall(call);
                    } else if (state == LinphoneCall.State.StreamsRunning) {
                        // Holds the call a second. This blocks iterate() and so the whole runUntil
                        // loop, then hangs up.
                        Thread.sleep(1000);
                        lc.terminateCall(call);
                    }
                } catch (LinphoneCoreException | InterruptedException e) {
                    // Failures leave iterate() as an unchecked exception and end the run.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void messageReceived(LinphoneCore lc, LinphoneChatRoom room, LinphoneChatMessage message) {
                // The text is URL-decoded before printing, e.g. "a+b%21" prints as "a b!".
                System.out.println(peer + " reads: " + URLDecoder.decode(message.getText(), StandardCharsets.UTF_8));
                // Marking the room read turns the sender's message Displayed, which the waiting
                // runUntil looks for.
                room.markAsRead();
            }
        }, null);
        // The password is fixed at bobpw, so only the peer bob can register with it.
        otherPhone.addAuthInfo(LinphoneCoreFactory.instance().createAuthInfo(peer, null, "bobpw", null, null, DOMAIN));
        otherPhone.addProxyConfig(otherPhone.createProxyConfig("sip:" + peer + "@" + DOMAIN, "<sip:sip.example.test:5060>", null, true));
    }

    void runUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for at most 20 s, and returns quietly on timeout instead of failing,
        // so the caller carries on.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (otherPhone != null) {
                // The peer core acts and reports only when iterated.
                otherPhone.iterate();
            }
            // Advances the main looper by 100 ms of simulated time, running the SDK's posted work
            // and callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
