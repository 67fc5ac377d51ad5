// Stand-in for Flutter's BinaryMessenger: the Flutter engine is not served here. Messages pass as
// Java objects with no byte encoding; DartExecutor is the one implementation.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A call that native code makes to Dart. */
    void send(String channel, String method, Object arguments);
}
