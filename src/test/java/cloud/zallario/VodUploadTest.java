/*
 * Tests of the VOD upload channel through the host. Each file is queued with its path, an upload
 * auth and an upload address, both base64 of JSON, with the address pointing at the local server.
 * Queue calls such as start, stop, resume and deleteFile follow, and the events and stored objects
 * are checked. Awaits read the shared event list in order, so two awaits for onFinish take the
 * first and then the second finish.
 */
package cloud.zallario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import oss.OssServer;
import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VodUploadTest extends ServerTest {
    private static final String VOD = "plugins.oss_client_vod_upload";

    private static String base64(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * keyId goes into the JSON unescaped, so it must not hold a quote; auth("key") is base64 of
     * {"AccessKeyId":"key","AccessKeySecret":"secret","SecurityToken":"token"}.
     */
    private static String auth(String keyId) {
        return base64("{\"AccessKeyId\":\"" + keyId + "\",\"AccessKeySecret\":\"secret\",\"SecurityToken\":\"token\"}");
    }

    private static String address(int port, String fileName) {
        return base64("{\"Endpoint\":\"http://127.0.0.1:" + port + "\",\"Bucket\":\"bucket\",\"FileName\":\"" + fileName + "\"}");
    }

    /** Adds a new file of the given size, named name, to be stored under the same name. */
    private File addFile(String name, String uploadAuth, int port, int size) throws Exception {
        File file = newFile(name, size);
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("filePath", file.getPath());
        arguments.put("uploadAuth", uploadAuth);
        arguments.put("uploadAddress", address(port, name));
        host.call(VOD, "addFile", arguments);
        return file;
    }

    @Test
    public void versionIsFixed() {
        assertEquals("1.0.0", host.call(VOD, "version", null));
    }

    @Test
    public void uploadsTheQueueInOrderAndFailsAFileWithoutAuth() throws Exception {
        File a = addFile("a", auth("key"), server.getPort(), 3000);
        // An empty auth string is expected to make b fail with onFailed, while a and c still
        // upload.
        File b = addFile("b", "", server.getPort(), 100);
        File c = addFile("c", auth("key"), server.getPort(), 3000);
        host.call(VOD, "start", null);
        // The first progress event is expected to carry a's upload address as its userData.
        assertEquals(address(server.getPort(), "a"), host.await("onProgress", TIMEOUT).get("userData"));
        host.await("onFinish", TIMEOUT);
        assertNotNull(host.await("onFinish", TIMEOUT));
        List<String> notices = new ArrayList<>();
        // This reads host.events from the start rather than through await, so every event so far
        // is seen; progress events are dropped, so each file leaves only its start and its
        // outcome.
        for (Map<?, ?> event : host.events) {
            if (!"onProgress".equals(event.get("method"))) {
                notices.add(event.get("method") + " " + new File((String) event.get("filePath")).getName());
            }
        }
        assertEquals(List.of("onStarted a", "onFinish a", "onFailed b", "onStarted c", "onFinish c"), notices);
        assertEquals(auth("key"), host.events.get(0).get("uploadAuth"));
        assertTrue(stored(a) && stored(c) && !stored(b));
    }

    @Test
    public void deletedClearedAndCancelledFilesAreSkipped() throws Exception {
        File a = addFile("a", auth("key"), server.getPort(), 100);
        File b = addFile("b", auth("key"), server.getPort(), 100);
        File c = addFile("c", auth("key"), server.getPort(), 100);
        // Index 1 is b; removing it shifts c down to index 1.
        host.call(VOD, "deleteFile", 1);
        host.call(VOD, "start", null);
        host.await("onFinish", TIMEOUT);
        assertNotNull(host.await("onFinish", TIMEOUT));
        assertTrue(stored(a) && stored(c) && !stored(b));

        host.call(VOD, "clearFiles", null);
        File d = addFile("d", auth("key"), server.getPort(), 100);
        File e = addFile("e", auth("key"), server.getPort(), 100);
        // After clearFiles, d is at index 0; cancelFile keeps d in the queue, but start skips it
        // until resumeFile makes it ready again.
        host.call(VOD, "cancelFile", 0);
        host.call(VOD, "start", null);
        // The finishes of a and c were consumed above, so the next onFinish is e's.
        assertEquals(e.getPath(), host.await("onFinish", TIMEOUT).get("filePath"));
        assertFalse(stored(d));
        host.call(VOD, "resumeFile", 0);
        host.call(VOD, "resume", null);
        assertEquals(d.getPath(), host.await("onFinish", TIMEOUT).get("filePath"));

        File f = addFile("f", auth("key"), server.getPort(), 100);
        host.call(VOD, "clearFiles", null);
        host.call(VOD, "start", null);
        assertNull(host.await("onStarted", 1000));
        assertFalse(stored(f));
    }

    @Test
    public void stopHaltsTheQueueAndResumeFinishesIt() throws Exception {
        File a = addFile("a", auth("key"), server.getPort(), 8 << 20);
        File b = addFile("b", auth("key"), server.getPort(), 100);
        host.call(VOD, "start", null);
        // The first progress event shows that a is under way before stop; no onStarted within a
        // second means b did not begin.
        host.await("onProgress", TIMEOUT);
        host.call(VOD, "stop", null);
        assertNull(host.await("onStarted", 1000));
        host.call(VOD, "resume", null);
        host.await("onFinish", TIMEOUT);
        assertNotNull(host.await("onFinish", TIMEOUT));
        assertTrue(stored(a) && stored(b));
    }

    @Test
    public void refusedAuthWaitsForResumeAuth() throws Exception {
        File a = addFile("a", auth("refused"), server.getPort(), 100);
        host.call(VOD, "start", null);
        // The server refuses "refused", which should raise onTokenExpired; resumeAuth then hands
        // in a good auth for the same file.
        assertNotNull(host.await("onTokenExpired", TIMEOUT));
        host.call(VOD, "resumeAuth", auth("key"));
        assertEquals(a.getPath(), host.await("onFinish", TIMEOUT).get("filePath"));
        assertTrue(stored(a));
    }

    @Test
    public void networkFailureIsRetriedUntilTheServerIsUp() throws Exception {
        int port;
        // Binding port 0 and then closing the socket yields a port with nothing listening, so the
        // first attempts cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File a = addFile("a", auth("key"), port, 100);
        host.call(VOD, "start", null);
        assertNotNull(host.await("onRetryCallback", TIMEOUT));
        // A second server on that port, over the same root, lets a retry succeed; ServerTest's
        // @After stops only its own server, hence the finally.
        OssServer late = new OssServer(port, root, "key");
        try {
            assertNotNull(host.await("onRetryResumeCallback", TIMEOUT));
            assertNotNull(host.await("onFinish", TIMEOUT));
            assertTrue(stored(a));
        } finally {
            late.stop();
        }
    }
}
