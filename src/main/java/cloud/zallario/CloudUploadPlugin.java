/*
 * Registers the plugin's upload bridges with Flutter: on attach it builds one VodUploadChannel and
 * one OssUploadChannel, and each of them registers its own method and event channels on the
 * engine's messenger.
 */
package cloud.zallario;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class CloudUploadPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        new VodUploadChannel(flutterPluginBinding.getApplicationContext(), flutterPluginBinding);
        new OssUploadChannel(flutterPluginBinding.getApplicationContext(), flutterPluginBinding);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    }
}
