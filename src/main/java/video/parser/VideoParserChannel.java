/*
 * Exposes one NativeParser to Dart over a method channel: initParser creates it from a String
 * argument, the get calls read values from it, and dispose frees it. Each named getter forwards a
 * fixed key to getValue, while the getValue call takes its key from Dart, so both routes reach the
 * same parser method. The parser is shared across calls, and any getter before initParser or after
 * dispose replies null rather than an error. The event channel only stores its sink.
 */
package video.parser;

import androidx.annotation.NonNull;

import com.aliyun.svideosdk.transcode.NativeParser;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

class VideoParserChannel implements EventChannel.StreamHandler, MethodChannel.MethodCallHandler{
    private final MethodChannel methodChannel;
    private final EventChannel eventChannel;
    // 消息通道
    private EventChannel.EventSink eventSink;
    /**
     * Stays null until "initParser" arrives, and again after "dispose". Every getter answers null
     * while it is unset.
     */
    private NativeParser parser;
    /**
     * Registering this object on both channels is what routes Dart calls here; the binding itself
     * is not kept.
     */
    public VideoParserChannel(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // 事件通道
        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "ed.aliyun.video.parser.event");
        eventChannel.setStreamHandler(this);
        // 方法通道
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "ed.aliyun.video.parser.method");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {

    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "initParser": {
                // Each call creates a new parser and disposes of any earlier one. The argument is
                // cast to String, so any other type throws ClassCastException.
                if (parser != null) {
                    // release() comes before dispose(), the same order the dispose case uses.
                    parser.release();
                    parser.dispose();
                }
                parser = new NativeParser();
                // If init throws, parser already holds the new object, so later getters reach it
                // instead of answering null.
                parser.init((String) call.arguments);
                result.success(null);
                break;
            } case "getValue": {
                if (parser != null) {
                    // The argument is cast to Integer, so any other type throws
                    // ClassCastException. Keys that no named getter uses can still be read this
                    // way.
                    result.success(parser.getValue((Integer) call.arguments));
                } else {
                    result.success(null);
                }
                break;
            } case "getVideoCodec": {
                if (parser != null) {
                    // Each named getter hard-codes its key, so getVideoCodec replies exactly what
                    // getValue with argument 1 replies.
                    result.success(parser.getValue(1));
                } else {
                    result.success(null);
                }
                break;
            } case "getVideoDuration": {
                if (parser != null) {
                    // Whatever getValue returns is passed to result.success unchanged; no
                    // conversion or unit change is done here.
                    result.success(parser.getValue(3));
                } else {
                    result.success(null);
                }
                break;
            } case "getVideoFrameCount": {
                if (parser != null) {
                    result.success(parser.getValue(4));
                } else {
                    result.success(null);
                }
                break;
            } case "getVideoBitrate": {
                if (parser != null) {
                    result.success(parser.getValue(5));
                } else {
                    result.success(null);
                }
                break;
            } case "getVideoWidth": {
                if (parser != null) {
                    result.success(parser.getValue(6));
                } else {
                    result.success(null);
                }
                break;
            } case "getVideoHeight": {
                if (parser != null) {
                    result.success(parser.getValue(7));
                } else {
                    result.success(null);
                }
                break;
            } case "getVideoFrameRate": {
                if (parser != null) {
                    // Keys do not follow the order of the cases: this getter uses 13 while
                    // getGopSize below uses 11, so take each key from its own case.
                    result.success(parser.getValue(13));
                } else {
                    result.success(null);
                }
                break;
            } case "getVideoRotate": {
                if (parser != null) {
                    result.success(parser.getValue(14));
                } else {
                    result.success(null);
                }
                break;
            } case "getGopSize": {
                if (parser != null) {
                    result.success(parser.getValue(11));
                } else {
                    result.success(null);
                }
                break;
            } case "getAudioCodec": {
                if (parser != null) {
                    // The audio getters use 16 and 18 through 23; key 17 is reachable only through
                    // the getValue call.
                    result.success(parser.getValue(16));
                } else {
                    result.success(null);
                }
                break;
            } case "getAudioDuration": {
                if (parser != null) {
                    result.success(parser.getValue(18));
                } else {
                    result.success(null);
                }
                break;
            } case "getAudioFrameCount": {
                if (parser != null) {
                    result.success(parser.getValue(19));
                } else {
                    result.success(null);
                }
                break;
            } case "getAudioBitrate": {
                if (parser != null) {
                    result.success(parser.getValue(20));
                } else {
                    result.success(null);
                }
                break;
            } case "getAudioChannels": {
                if (parser != null) {
                    result.success(parser.getValue(21));
                } else {
                    result.success(null);
                }
                break;
            } case "getAudioSampleRate": {
                if (parser != null) {
                    result.success(parser.getValue(22));
                } else {
                    result.success(null);
                }
                break;
            } case "getAudioSoundFormat": {
                if (parser != null) {
                    result.success(parser.getValue(23));
                } else {
                    result.success(null);
                }
                break;
            } case "getFileDuration": {
                if (parser != null) {
                    // The file getters use 26, 28 and 29 in a different order: getFileFormat comes
                    // last but has the lowest key.
                    result.success(parser.getValue(28));
                } else {
                    result.success(null);
                }
                break;
            } case "getFileBitrate": {
                if (parser != null) {
                    result.success(parser.getValue(29));
                } else {
                    result.success(null);
                }
                break;
            } case "getFileFormat": {
                if (parser != null) {
                    result.success(parser.getValue(26));
                } else {
                    result.success(null);
                }
                break;
            } case "dispose": {
                // release() is called before dispose(), and then the getters answer null. With no
                // parser this call only replies.
                if (parser != null) {
                    parser.release();
                    parser.dispose();
                    // Clearing the field also lets a later initParser start without calling
                    // release on a parser that was already freed.
                    parser = null;
                }
                result.success(null);
                break;
            } default: {
                // Unknown names, misspelled getters included, reply notImplemented, which Dart
                // sees as a MissingPluginException.
                result.notImplemented();
                break;
            }
        }
    }
}
