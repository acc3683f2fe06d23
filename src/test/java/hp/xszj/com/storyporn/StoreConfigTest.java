/*
 * Runs BAct's store-config fetch over a real HTTPS exchange. Each test gets a new certificate for
 * the config host, a PKCS12 trust store holding it and a reset HttpClientHelper singleton. It then
 * launches through Launch.start and inspects the recorded request and the preferences written. It
 * also covers HttpClientHelper.get with a String callback and ResponseCallback's demand for a type
 * argument.
 */
package hp.xszj.com.storyporn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import app.prefs.HttpClientHelper;
import app.prefs.ResponseCallback;
import app.prefs.SharedPrefsHelper;
import hp.xszj.com.data.PubConfig;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The store config at the app's own URL, answered on 127.0.0.1:443 by a TLS mock server: the
 * hosts file in surefire's argLine resolves the name, and the trust store set here trusts it.
 */
public class StoreConfigTest extends AppTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();

    @Before
    public void serveTheStoreConfig() throws Exception {
        // The certificate names the config host, so hostname checks pass once that name resolves
        // to 127.0.0.1.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("api.config-service.example").build();
        // The false means the server does not act as a tunnel proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // Port 443 matches the app's https URL, which carries no port.
        server.start(InetAddress.getByName("127.0.0.1"), 443);

        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading with null stream and password creates an empty store.
        trust.load(null, null);
        trust.setCertificateEntry("store", certificate.certificate());
        File trustFile = folder.newFile("trust.p12");
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, "secret".toCharArray());
        }
        // These properties are process-wide and stay set after the test; each test overwrites them
        // with the path to its own file.
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        // The client reads the trust store when it is built, so this test's client is a new one.
        Field instance = HttpClientHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServing() throws Exception {
        server.shutdown();
    }

    @Test
    public void launchStoresTheConfigForItsChannelAndVersion() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":200,\"info\":\"2:https://reader.example/m\"}"));
        BAct activity = Launch.start();
        RecordedRequest request = server.takeRequest();
        // The config is posted as a form carrying channel official and version 1.0.0, with no
        // Authentication header.
        assertEquals("POST /api/v1/other/get/store HTTP/1.1", request.getRequestLine());
        String form = request.getBody().readUtf8();
        assertTrue(form, form.contains("ch=official"));
        assertTrue(form, form.contains("vr=1.0.0"));
        assertNull(request.getHeader("Authentication"));
        // Status 2 goes to USIGN and the URL to USET. UTIME becomes a positive time stamp, which
        // also ends Launch.start's wait.
        assertEquals(2, SharedPrefsHelper.getInt(context, PubConfig.USIGN));
        assertEquals("https://reader.example/m", SharedPrefsHelper.getString(context, PubConfig.USET));
        assertTrue(SharedPrefsHelper.getLong(context, PubConfig.UTIME) > 0);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anyFailureSaysTheServerIsUnavailableAndCloses() throws Exception {
        // Four failures in turn: status 0, code 500, a body that is not JSON, and no server at all
        // (shut down before the last launch).
        String[] answers = {
                "{\"code\":200,\"info\":\"0\"}", "{\"code\":500,\"info\":\"2:x\"}", "<html>", null};
        for (String answer : answers) {
            if (answer != null) {
                server.enqueue(new MockResponse().setBody(answer));
            } else {
                server.shutdown();
            }
            // The reset makes the toast checked the one from this pass.
            ShadowToast.reset();
            assertTrue(answer, Launch.start().isFinishing());
            assertEquals("服务器不可用，请稍后重试", ShadowToast.getTextOfLatestToast());
        }
        // No failure stores a sign, so USIGN keeps its default -1. UTIME stays unset too, which is
        // why every pass fetches again.
        assertEquals(-1, SharedPrefsHelper.getInt(context, PubConfig.USIGN));
    }

    @Test
    public void configIsFetchedAgainOnlyAfterTenMinutes() throws Exception {
        // Nine minutes old: the first start makes no request.
        SharedPrefsHelper.putLong(context, PubConfig.UTIME, System.currentTimeMillis() - 9 * 60 * 1000);
        Launch.start();
        // Eleven minutes old: the second start fetches, and the count of 1 shows that the first
        // made none.
        SharedPrefsHelper.putLong(context, PubConfig.UTIME, System.currentTimeMillis() - 11 * 60 * 1000);
        server.enqueue(new MockResponse().setBody("{\"code\":200,\"info\":\"2:https://reader.example/m\"}"));
        Launch.start();
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void stringCallbacksGetTheRawTextOnTheMainThread() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":200}"));
        final Object[] delivered = new Object[2];
        HttpClientHelper.get("https://api.config-service.example/raw", new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                delivered[0] = data;
                delivered[1] = Thread.currentThread();
            }
        }, null);
        // Polls with idle so that the callback posted to the main looper can run.
        long deadline = System.currentTimeMillis() + 15000;
        while (delivered[0] == null && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        assertEquals("{\"code\":200}", delivered[0]);
        assertSame(Looper.getMainLooper().getThread(), delivered[1]);
        // The GET sends an empty body.
        assertEquals(0, server.takeRequest().getBodySize());
    }

    @Test
    public void aCallbackWithoutTypeArgumentIsRefused() {
        try {
            // Unlike the anonymous subclass above, whose <String> gives the type, a raw instance
            // makes the constructor throw at once.
            new ResponseCallback();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Missing type parameter.", e.getMessage());
        }
    }

}
