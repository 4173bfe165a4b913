/*
 * Tests of the OSS upload channel through the host, against the local server that ServerTest
 * starts: the settings are sent one call each, then initClient and upload, and the events and
 * stored objects are checked. host.await reads the shared event list from where the last await
 * stopped, so any events of other names before a match are passed over for good.
 */
package cloud.zallario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.util.Map;

public class OssUploadTest extends ServerTest {
    private static final String OSS = "plugins.oss_client_upload";

    /** Sends every setting for a new file of the given size, stored under its name, up to initClient. */
    private File configure(String keyId, String bucket, String name, int size) throws Exception {
        File file = newFile(name, size);
        host.call(OSS, "setEndpoint", "http://127.0.0.1:" + server.getPort());
        host.call(OSS, "setAccessKeyId", keyId);
        host.call(OSS, "setAccessKeySecret", "secret");
        host.call(OSS, "setSecurityToken", "token");
        host.call(OSS, "setBucketName", bucket);
        host.call(OSS, "setObjectKey", name);
        host.call(OSS, "setFilePath", file.getPath());
        return file;
    }
    @Test
    public void uploadsWithDefaultOrGivenContentType() throws Exception {
        File plain = configure("key", "bucket", "plain.bin", 5000);
        host.call(OSS, "initClient", null);
        host.call(OSS, "upload", null);
        // totalSize is compared with the long 5000L, so an Integer in the event would not match; a
        // timed-out await gives null, and get on it then fails the test.
        assertEquals(5000L, host.await("onProgress", TIMEOUT).get("totalSize"));
        assertNotNull(host.await("onFinish", TIMEOUT));
        File video = configure("key", "bucket", "clip.mp4", 3000);
        host.call(OSS, "setContentType", "video/mp4");
        host.call(OSS, "initClient", null);
        host.call(OSS, "upload", null);
        assertNotNull(host.await("onFinish", TIMEOUT));
        assertTrue(stored(plain) && stored(video));
        assertEquals("image/png", server.getContentType("bucket", "plain.bin"));
        assertEquals("video/mp4", server.getContentType("bucket", "clip.mp4"));
    }

    @Test
    public void serverErrorIsSentWithItsCodeAndMessage() throws Exception {
        // Only "bucket" exists under the server's root, so "nobucket" is expected back as
        // NoSuchBucket, with the server's message under "msg".
        configure("key", "nobucket", "a", 100);
        host.call(OSS, "initClient", null);
        host.call(OSS, "upload", null);
        Map<?, ?> error = host.await("onError", TIMEOUT);
        assertEquals("NoSuchBucket", error.get("code"));
        assertEquals("The specified bucket does not exist.", error.get("msg"));
    }

    @Test
    public void clientErrorIsSentWithItsMessage() throws Exception {
        configure("key", "bucket", "a", 100);
        // This overrides the path that configure set, so the upload meets a missing file; only a
        // message is checked, with no code.
        host.call(OSS, "setFilePath", "/no/such/file");
        host.call(OSS, "initClient", null);
        host.call(OSS, "upload", null);
        assertNotNull(host.await("onError", TIMEOUT).get("msg"));
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        for (String channel : new String[]{OSS, "plugins.oss_client_vod_upload"}) {
            AssertionError error = assertThrows(AssertionError.class, () -> host.call(channel, "nosuch", null));
            assertEquals("nosuch is not implemented on " + channel, error.getMessage());
        }
    }

    @Test
    public void resetCredentialProviderUploadsWithNewKeys() throws Exception {
        // The server accepts only the key id "key", so this first upload should fail with
        // InvalidAccessKeyId.
        File file = configure("refused", "bucket", "a", 100);
        host.call(OSS, "initClient", null);
        host.call(OSS, "upload", null);
        assertEquals("InvalidAccessKeyId", host.await("onError", TIMEOUT).get("code"));
        host.call(OSS, "setAccessKeyId", "key");
        host.call(OSS, "setAccessKeySecret", "new secret");
        host.call(OSS, "setSecurityToken", "new token");
        // The new keys take effect through resetCredentialProvider alone; upload is sent again
        // with no second initClient.
        host.call(OSS, "resetCredentialProvider", null);
        host.call(OSS, "upload", null);
        assertNotNull(host.await("onFinish", TIMEOUT));
        assertTrue(stored(file));
    }

    @Test
    public void cancelledUploadIsNotStored() throws Exception {
        // 8 << 20 is 8,388,608 bytes; cancel follows upload with no await between them.
        File big = configure("key", "bucket", "big", 8 << 20);
        host.call(OSS, "initClient", null);
        host.call(OSS, "upload", null);
        host.call(OSS, "cancel", null);
        // A null after two seconds means no onFinish came, and the object must then be absent.
        assertNull(host.await("onFinish", 2000));
        assertFalse(stored(big));
    }
}
