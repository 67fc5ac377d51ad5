// Stand-in for Flutter's StandardMessageCodec: the Flutter engine is not served here. Messages pass
// as Java objects, so it encodes nothing.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
