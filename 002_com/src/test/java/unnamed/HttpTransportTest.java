/*
 * Checks the app's HTTP transport against a local ApiServer, which setUp starts and points
 * AccountManager.customBaseUrl at. Each test fires an HttpRequest whose callback is record, then
 * takes the resulting events one at a time through nextEvent. The signature test calls Signature
 * directly and uses no server. tearDown stops the server and clears the base URL, so no test
 * inherits another's address.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.ArrayMap;

import com.drarobex.main.util.Signature;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The app's HTTP transport against the API stand-in: signed params out, the body back, failures as event 0. */
@RunWith(RobolectricTestRunner.class)
public class HttpTransportTest {
    private ApiServer server;
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        AccountManager.getInstance();
        AccountManager.privacyAccepted = true;
        AccountManager.customBaseUrl = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
        AccountManager.customBaseUrl = null;
    }

    private void record(BaseHttpRequest request, int event, Object data) {
        // Event 10 is dropped here, so the sequences the tests read never contain it. Every other
        // number is queued as {event, data} in arrival order.
        if (event != 10) {
            events.add(new Object[]{event, data});
        }
    }

    private Object[] nextEvent() throws InterruptedException {
        // Waits at most ten seconds, so a request that never calls back fails with "no event"
        // instead of hanging the test.
        Object[] event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no event", event);
        return event;
    }

    @Test
    public void signedParamsOpenAndTamperedBodyIsRefused() throws Exception {
        Map<String, String> params = new ArrayMap<>();
        params.put("k", "v é");
        String sealed = Signature.sign(params);
        JSONObject opened = new JSONObject(new String(Signature.getDrarobexContent(sealed), StandardCharsets.UTF_8));
        assertEquals("v é", opened.getString("k"));

        char[] chars = sealed.toCharArray();
        // Swaps the third character for a different letter: 'A' becomes 'B' and anything else
        // becomes 'A', so the sealed string always changes.
        chars[2] = chars[2] == 'A' ? 'B' : 'A';
        try {
            Signature.getDrarobexContent(new String(chars));
            fail("tampered body accepted");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void postReachesServerSignedAndBodyComesBack() throws Exception {
        Map<String, String> params = new ArrayMap<>();
        params.put("k", "v");
        new HttpRequest(this::record).post(ApiUrls.getGuestLoginUrl(), ApiUrls.signParams(params));

        Object[] event = nextEvent();
        assertEquals(5, event[0]);
        new JSONObject((String) event[1]);
        // The last request the server recorded. A null params there is read as the server refusing
        // the signature.
        ApiServer.Received received = server.requests().get(server.requests().size() - 1);
        assertNotNull("signature refused", received.params);
        assertEquals("v", received.params.get("k"));
    }

    @Test
    public void stoppedServerOrBadUrlEndsInEventZero() throws Exception {
        // With the server stopped the connection fails, and that must arrive as event 0.
        server.stop();
        new HttpRequest(this::record).post(ApiUrls.getGuestLoginUrl(), ApiUrls.signParams(new ArrayMap<>()));
        assertEquals(0, nextEvent()[0]);
        // A server address typed without its scheme fails before any call is made.
        AccountManager.customBaseUrl = "api.example.org";
        new HttpRequest(this::record).post(ApiUrls.getGuestLoginUrl(), ApiUrls.signParams(new ArrayMap<>()));
        assertEquals(0, nextEvent()[0]);
    }

    @Test
    public void downloadAppendsToFileAndEndsInEventSeven() throws Exception {
        java.io.File file = java.io.File.createTempFile("dl-", ".part");
        java.nio.file.Files.write(file.toPath(), "ab".getBytes(StandardCharsets.UTF_8));
        server.publish("/f", "cd".getBytes(StandardCharsets.UTF_8));
        // The file already holds "ab" and the server serves "cd" at /f, so resuming must append
        // and leave "abcd".
        new HttpRequest(this::record).resumeDownload(server.url() + "/f", file.getPath());

        Object[] event;
        boolean progress = false;
        while ((int) (event = nextEvent())[0] != 7) {
            assertTrue("event " + event[0], (int) event[0] == 4 || (int) event[0] == 8);
            // Progress counts only if an event 4 reports contentLength 2. That is the size of the
            // served part "cd", not the 4 bytes of the finished file.
            progress |= (int) event[0] == 4 && ((ProgressEvent) event[1]).contentLength == 2;
        }
        assertTrue(progress);
        assertEquals("abcd", new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
