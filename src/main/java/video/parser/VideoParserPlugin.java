package video.parser;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Registers the video parser channels each time the plugin attaches to an engine. Nothing is
 * unregistered on detach.
 */
public class VideoParserPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // Each attach builds a new channel and keeps no reference to it.
        new VideoParserChannel(flutterPluginBinding);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    }
}
