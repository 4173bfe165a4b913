// Stand-in for the Alibaba Cloud OSS service, which can't be had here: a small working server on
// the JDK's HTTP server at 127.0.0.1. PUT /BUCKET/KEY stores the body as ROOT/BUCKET/KEY and keeps
// the request's Content-Type for that object; a bucket is a folder under ROOT. An access key id it
// was not started with answers 403 InvalidAccessKeyId, an unknown bucket 404 NoSuchBucket, each
// with OSS's XML error body. Signatures are not checked. A body that doesn't arrive whole is not
// stored. Start: OssServer PORT ROOT KEYID...
package oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores PUT bodies as files under root on a loopback HTTP server, which the constructor starts
 * and stop ends. Each request is checked for its key id, then for its bucket folder, then for its
 * method. Unlike OSS, any request other than an object PUT gets 405, and content types are kept in
 * memory only.
 */
public class OssServer {
    private final HttpServer server;
    private final File root;
    private final Set<String> keyIds;
    private final Map<String, String> contentTypes = new ConcurrentHashMap<>();

    public OssServer(int port, File root, String... keyIds) throws IOException {
        this.root = root;
        this.keyIds = new HashSet<>(Arrays.asList(keyIds));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new OssServer(Integer.parseInt(args[0]), new File(args[1]), Arrays.copyOfRange(args, 2, args.length));
        System.out.println("OSS stand-in on http://127.0.0.1:" + args[0] + ", buckets in " + args[1]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getContentType(String bucket, String key) {
        return contentTypes.get(bucket + "/" + key);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/", 2);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        File bucket = new File(root, path[0]);
        // An Authorization value that does not have the form "OSS id:signature" is left unchanged
        // by the regex, so it must then equal a started key id as a whole.
        if (auth == null || !keyIds.contains(auth.replaceFirst("^OSS (.*):[^:]*$", "$1"))) {
            error(exchange, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
        } else if (!bucket.isDirectory()) {
            error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist.");
        } else if (!"PUT".equals(exchange.getRequestMethod()) || path.length < 2) {
            error(exchange, 405, "MethodNotAllowed", "Only PUT of an object is supported.");
        } else {
            Path object = new File(bucket, path[1]).toPath();
            Path part = Files.createTempFile(root.toPath(), ".put", null);
            try (InputStream in = exchange.getRequestBody()) {
                Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
                Files.createDirectories(object.getParent());
                Files.move(part, object, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(part);
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            contentTypes.put(path[0] + "/" + path[1], type);
            System.out.println("stored " + path[0] + "/" + path[1] + " (" + Files.size(object) + " bytes, " + type + ")");
            exchange.sendResponseHeaders(200, -1);
        }
        exchange.close();
    }

    private void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
        String requestId = UUID.randomUUID().toString();
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + requestId + "</RequestId><HostId>" + exchange.getRequestHeaders().getFirst("Host")
                + "</HostId></Error>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.getResponseHeaders().add("x-oss-request-id", requestId);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
