package cloud.zallario;

import static org.junit.Assert.assertArrayEquals;

import host.Host;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import oss.OssServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** Each test gets the plugins attached to a host, and an OSS server with "bucket" that accepts "key". */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    /**
     * The time in milliseconds each await in the tests allows for one event.
     */
    static final long TIMEOUT = 20000;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh Host with no events.
     */
    final Host host = new Host();
    File root;
    OssServer server;

    @Before
    public void startServer() throws Exception {
        // The folder is deleted by the TemporaryFolder rule after each test.
        root = folder.newFolder("oss");
        new File(root, "bucket").mkdir();
        // The first argument is the port: 0 here, while VodUploadTest passes a chosen one. Tests
        // read the actual port back with getPort().
        server = new OssServer(0, root, "key");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    File newFile(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // The generator is seeded with the size, so a file of a given size has the same bytes on
        // every run.
        new Random(size).nextBytes(bytes);
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Whether the file is stored in the bucket under its name; if it is, its bytes must match. */
    boolean stored(File file) throws Exception {
        // Objects lie under root/bucket/<name>, matching the bucket created in startServer.
        File object = new File(root, "bucket/" + file.getName());
        if (object.exists()) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(object.toPath()));
        }
        // A missing object gives false without failing. Only an existing one is compared.
        return object.exists();
    }
}
