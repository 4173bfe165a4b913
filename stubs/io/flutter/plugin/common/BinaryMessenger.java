// Stand-in for Flutter's embedding: keeps each channel's handler by name and lets the host (the
// engine's part) deliver method calls and open event streams. No codec, no threads.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /**
     * Unregistered channels throw NullPointerException here; Flutter reports
     * MissingPluginException instead.
     */
    private final Map<String, Object> handlers = new HashMap<>();

    void setMessageHandler(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    /** Delivers a method call to the handler of the channel; result gets its reply, if any. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        ((MethodChannel.MethodCallHandler) handlers.get(channel)).onMethodCall(call, result);
    }

    /** Opens the event stream of the channel with the given sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(arguments, sink);
    }
}
