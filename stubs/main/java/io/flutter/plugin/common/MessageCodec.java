// Stand-in for Flutter's MessageCodec: the Flutter engine is not served here. Messages pass as Java
// objects, so a codec encodes nothing.
package io.flutter.plugin.common;

public interface MessageCodec {
}
