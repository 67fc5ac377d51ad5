// Stand-in for Flutter's PluginRegistry: the Flutter engine is not served here. Only the
// permission result listener is used.
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(
                int requestCode, String[] permissions, int[] grantResults);
    }
}
