/*
 * Robolectric tests of Register.registerAccount, built on SdkTestBase. Each test checks the exact
 * callbacks the RegisterListener got and the proxy configs left in the core. Some also check the
 * requests seen by the config server, which also serves as the HTTPS proxy.
 */
package ir.prisatra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

/** Registering an account, and the current account. */
public class RegisterTest extends SdkTestBase {

    @Test
    public void registerAccountSavesTheAccountAndGoesOnline() throws Exception {
        startAsAlice();
        // The first request is the proxy tunnel to the config host, and the second is the config
        // GET sent inside it, matching the two responses that serve() queues.
        assertEquals("CONNECT connect.provider.example:443 HTTP/1.1", configServer.takeRequest().getRequestLine());
        assertEquals("GET /v1/get.php HTTP/1.1", configServer.takeRequest().getRequestLine());
        assertEquals("alice", AccountManager.getInstance().getCurrentAccount());
        waitFor(() -> connectivity.events.contains("onUserIsOnline"));

        // The old account goes before the new one is saved.
        assertEquals("[onRegisterSuccessful]", register("alice", "secret").events.toString());
        // Alice is registered twice in this test, once in startAsAlice and once above, and the
        // count still ends at 1.
        assertEquals(1, PrisatraManager.getLc().getProxyConfigList().length);
    }

    @Test
    public void registerAccountWithoutDomainUsesTheDefaultDomain() {
        start();
        sipServer.addAccount("carol", "sip.voipservice.example", "pw");
        serve(new MockResponse().setBody(CONFIG));
        Recorder listener = new Recorder();
        // This overload takes no domain. carol exists only on sip.voipservice.example, so the
        // identity below shows registration fell back to that domain and not DOMAIN.
        Register.getInstance().registerAccount("carol", "pw", listener.as(RegisterListener.class));
        waitFor(() -> listener.events.contains("onRegisterSuccessful"));
        assertEquals("sip:carol@sip.voipservice.example", PrisatraManager.getLc().getDefaultProxyConfig().getIdentity());
    }

    @Test
    public void failuresReachTheListenerAndLeaveNoAccount() throws Exception {
        start();
        assertEquals("[onRegisterFailed]", register("alice", "wrong").events.toString());
        assertEquals(0, PrisatraManager.getLc().getProxyConfigList().length);
        // With no account saved, getCurrentAccount throws rather than returning null.
        assertThrows(NullPointerException.class, () -> AccountManager.getInstance().getCurrentAccount());

        // An HTTP 500 from the config server also ends in onRegisterFailed, not a success.
        assertEquals("[onRegisterFailed]", register("alice", "secret", new MockResponse().setResponseCode(500)).events.toString());
        // A registration after the failed one reports its outcome too.
        assertEquals("[onRegisterSuccessful]", register("alice", "secret").events.toString());

        // Nothing is queued after shutdown (null response), so the connection itself fails. The
        // listener still hears onRegisterFailed, and no proxy config is left.
        configServer.shutdown();
        assertEquals("[onRegisterFailed]", register("alice", "secret", null).events.toString());
        assertEquals(0, PrisatraManager.getLc().getProxyConfigList().length);
    }

    @Test
    public void emptyArgumentsAreRefused() {
        // No start() here: each call must throw IllegalArgumentException straight from
        // registerAccount, so one empty user, domain or password is enough.
        RegisterListener listener = new Recorder().as(RegisterListener.class);
        assertThrows(IllegalArgumentException.class, () -> Register.getInstance().registerAccount("", DOMAIN, "pw", listener));
        assertThrows(IllegalArgumentException.class, () -> Register.getInstance().registerAccount("alice", "", "pw", listener));
        assertThrows(IllegalArgumentException.class, () -> Register.getInstance().registerAccount("alice", DOMAIN, "", listener));
    }
}
