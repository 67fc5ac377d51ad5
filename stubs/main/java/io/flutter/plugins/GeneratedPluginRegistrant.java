// Stand-in for the GeneratedPluginRegistrant of a Flutter app: in a real app it is generated from
// the Dart app's plugin list, which is not here, so it registers nothing.
package io.flutter.plugins;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    }
}
