/*
 * Bridges Dart calls to one OssUploader that lives as long as this object. The method channel
 * forwards each known call name to the uploader and replies success(null) once that call returns.
 * The event channel hands its sink to the uploader, so progress, finish and error events flow back
 * to Dart. The uploader's fields are shared across calls, so Dart sets the endpoint, credentials,
 * bucket, key, path and optional content type first, then calls initClient, then upload.
 */
package cloud.zallario;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

class OssUploadChannel implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    private EventChannel.EventSink eventSink;
    private OssUploader uploader;
    /**
     * Both channels use the engine's binary messenger, and registering this object as their
     * handler is what routes Dart calls and listens here.
     */
    public OssUploadChannel(Context context, FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        uploader = new OssUploader(context);
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "plugins.oss_client_upload");
        methodChannel.setMethodCallHandler(this);
        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "plugins.oss_client_upload_event");
        eventChannel.setStreamHandler(this);
    }

    @Override
    public void onCancel(Object arguments) {

    }
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Until Dart listens, the uploader's sink is null and its events are dropped when they
        // reach the main thread.
        eventSink = events;
        uploader.setEventSink(eventSink);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
        switch (methodCall.method) {
            case "setEndpoint": {
                // Arguments are cast straight to String, so a non-String argument throws
                // ClassCastException before any reply. The value is only stored here and is read
                // later by initClient.
                uploader.setEndpoint((String) methodCall.arguments);
                result.success(null);
                break;
            }
            case "setAccessKeyId": {
                uploader.setAccessKeyId((String) methodCall.arguments);
                result.success(null);
                break;
            }
            case "setAccessKeySecret": {
                uploader.setAccessKeySecret((String) methodCall.arguments);
                result.success(null);
                break;
            }
            case "setSecurityToken": {
                uploader.setSecurityToken((String) methodCall.arguments);
                result.success(null);
                break;
            }
            case "setBucketName": {
                uploader.setBucketName((String) methodCall.arguments);
                result.success(null);
                break;
            }
            case "setObjectKey": {
                uploader.setObjectKey((String) methodCall.arguments);
                result.success(null);
                break;
            }
            case "setFilePath": {
                uploader.setFilePath((String) methodCall.arguments);
                result.success(null);
                break;
            }
            case "initClient": {
                uploader.initClient();
                result.success(null);
                break;
            }
            case "upload": {
                // success(null) means the put was started, not finished; the outcome arrives later
                // as an onFinish or onError event.
                uploader.upload();
                result.success(null);
                break;
            }
            case "resetCredentialProvider": {
                // Rebuilds credentials from the key id, secret and token stored at this moment, so
                // the matching setters must be called first; before initClient nothing happens.
                uploader.resetCredentialProvider();
                result.success(null);
                break;
            }
            case "cancel": {
                uploader.cancelUpload();
                result.success(null);
                break;
            }
            case "setContentType": {
                uploader.setContentType((String) methodCall.arguments);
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
