// The example, the host's part: it plays the Flutter engine under Robolectric. It attaches
// CloudUploadPlugin and VideoParserPlugin to a binding with the application context, listens on
// their three event channels and runs the script named by its argument, one line each:
// "CHANNEL METHOD [JSON argument]" sends that call; "await EVENTNAME" runs the main looper until
// the next event whose "method" is EVENTNAME, and fails after a minute. A call fails when it gets
// no reply or is not implemented. Every reply and event is printed as it arrives.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cloud.zallario.CloudUploadPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import video.parser.VideoParserPlugin;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Robolectric runner provides Looper and the application context on a plain JVM, which is why
 * main runs the script as this class's single test.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    private static final String[] EVENT_CHANNELS = {
            "plugins.oss_client_upload_event", "plugins.oss_client_vod_upload_event", "ed.aliyun.video.parser.event"};
    /**
     * One messenger serves both plugins and all three event listeners.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();
    /**
     * Every event from the three channels, kept in arrival order. Tests read the whole list, and
     * await reads it from seen onward.
     */
    public final List<Map<?, ?>> events = new ArrayList<>();
    /**
     * Index of the first event await has not yet looked at. Events before it are used up,
     * including ones that did not match.
     */
    private int seen;

    public static void main(String[] args) {
        // The script path goes through a system property because JUnit builds Host itself, with no
        // arguments.
        System.setProperty("script", args[0]);
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getMessage()));
        // The exit code is 0 only when the script ran to its end without failing.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public Host() {
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
        new CloudUploadPlugin().onAttachedToEngine(binding);
        new VideoParserPlugin().onAttachedToEngine(binding);
        for (String channel : EVENT_CHANNELS) {
            messenger.listen(channel, null, event -> {
                System.out.println(channel + " event " + event);
                // The cast means every event must be a Map or null; any other value throws here.
                events.add((Map<?, ?>) event);
            });
        }
    }

    /**
     * Sends a method call, runs the main looper, and gives back the reply. Fails when there is no
     * reply (Dart would wait for ever) or the method is not implemented (Dart would throw).
     */
    public Object call(String channel, String method, Object argument) {
        // The list holds the reply because the anonymous Result can only capture effectively final
        // locals.
        List<Object> reply = new ArrayList<>();
        messenger.send(channel, new MethodCall(method, argument), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.add(result);
                System.out.println(channel + " " + method + " -> " + result);
            }

            @Override
            public void notImplemented() {
                // Tests compare this exact message, so keep its wording.
                throw new AssertionError(method + " is not implemented on " + channel);
            }
        });
        // Work posted to the main looper runs only when it is idled, so a reply sent from there is
        // counted only after this.
        shadowOf(Looper.getMainLooper()).idle();
        if (reply.isEmpty()) {
            throw new AssertionError("no reply to " + method + " on " + channel);
        }
        // Only the first reply counts.
        return reply.get(0);
    }

    /** Runs the main looper until the next event named method arrives; null after timeoutMillis. */
    public Map<?, ?> await(String method, long timeoutMillis) throws InterruptedException {
        // This polls every 10 ms. Each round idles the main looper, so events posted from other
        // threads get delivered.
        for (long deadline = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            while (seen < events.size()) {
                // seen also advances past events with another name. A later await will not find
                // them.
                Map<?, ?> event = events.get(seen++);
                if (method.equals(event.get("method"))) {
                    return event;
                }
            }
        }
        return null;
    }

    @Test
    public void runScript() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // The limit of 3 keeps spaces inside the JSON argument. For example, `ch m {"a": 1}`
            // gives ["ch", "m", "{\"a\": 1}"].
            String[] words = line.trim().split(" ", 3);
            if (words[0].equals("await")) {
                if (await(words[1], 60000) == null) {
                    throw new AssertionError("timed out waiting for " + words[1]);
                }
            } else if (words.length > 1) {
                // With no third word, the call's argument is null.
                call(words[0], words[1], words.length > 2 ? toJava(new JSONTokener(words[2]).nextValue()) : null);
            }
        }
        // This delivers anything the last line left posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A JSON object becomes a Map, JSON null becomes null; numbers and strings stay as they are. */
    private static Object toJava(Object json) throws JSONException {
        if (!(json instanceof JSONObject)) {
            // JSONObject.NULL is a sentinel object, so it is mapped to Java null. A JSONArray
            // passes through as it is.
            return json == JSONObject.NULL ? null : json;
        }
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toJava(((JSONObject) json).get(key)));
        }
        return map;
    }
}
