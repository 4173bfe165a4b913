/*
 * Bridges Dart calls to one VodUploader. The method channel decodes each call's argument, passes
 * the uploader the current event sink, forwards the call and replies success(null) once it
 * returns. The event channel only records or clears the sink in this object, so a listener that
 * subscribes after a call receives events only once a later call passes the sink on. Files are
 * queued with addFile, started with start, and addressed by list index in deleteFile, cancelFile
 * and resumeFile.
 */
package cloud.zallario;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class VodUploadChannel implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler{
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    private EventChannel.EventSink eventSink;
    private VodUploader uploader;
    public VodUploadChannel(Context context, FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        uploader = new VodUploader(context);
        // 方法通道
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "plugins.oss_client_vod_upload");
        methodChannel.setMethodCallHandler(this);
        // 事件通道
        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "plugins.oss_client_vod_upload_event");
        eventChannel.setStreamHandler(this);
    }
    @Override
    public void onCancel(Object arguments) {
        // The uploader keeps its old sink until the next method call passes this null on.
        eventSink = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) { eventSink = events; }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
        // Every incoming method name is logged at error level before dispatch, unknown ones
        // included.
        Log.e("onMethodCall", methodCall.method);
        switch (methodCall.method) {
            case "version": {
                // 返回固定的版本号
                result.success("1.0.0");
                break;
            }
            case "addFile": {
                // addFile expects a map holding filePath, uploadAuth and uploadAddress strings; a
                // missing key gives null for that value.
                Map<String, Object> map = (Map) methodCall.arguments;
                String filePath = (String) map.get("filePath");
                String uploadAuth = (String) map.get("uploadAuth");
                String uploadAddress = (String) map.get("uploadAddress");
                // Handing over the sink before each call keeps the uploader reporting to the
                // listener present when the latest call arrived.
                uploader.setEventSink(eventSink);
                uploader.addFile(filePath, uploadAuth, uploadAddress);
                result.success(null);
                break;
            }
            case "clearFiles": {
                uploader.setEventSink(eventSink);
                uploader.clearFiles();
                result.success(null);
                break;
            }
            case "deleteFile": {
                // The argument must be an Integer; any other type throws ClassCastException and a
                // null argument throws NullPointerException on unboxing.
                int index = (Integer) methodCall.arguments;
                uploader.setEventSink(eventSink);
                uploader.deleteFile(index);
                result.success(null);
                break;
            }
            case "cancelFile": {
                int index = (Integer) methodCall.arguments;
                uploader.setEventSink(eventSink);
                uploader.cancelFile(index);
                result.success(null);
                break;
            }
            case "resume": {
                uploader.setEventSink(eventSink);
                uploader.resume();
                result.success(null);
                break;
            }
            case "resumeFile": {
                int index = (Integer) methodCall.arguments;
                uploader.setEventSink(eventSink);
                uploader.resumeFile(index);
                result.success(null);
                break;
            }
            case "resumeAuth": {
                // Dart can answer an onTokenExpired event with this call to give the client a
                // fresh upload auth.
                String uploadAuth = (String) methodCall.arguments;
                uploader.setEventSink(eventSink);
                uploader.resumeWithAuth(uploadAuth);
                result.success(null);
                break;
            }
            case "start": {
                uploader.setEventSink(eventSink);
                // start returns before any upload finishes; progress and results come back later
                // as events.
                uploader.start();
                result.success(null);
                break;
            }
            case "stop": {
                uploader.setEventSink(eventSink);
                uploader.stop();
                result.success(null);
                break;
            }
            default: {
                result.notImplemented();
                break;
            }
        }
    }
}
