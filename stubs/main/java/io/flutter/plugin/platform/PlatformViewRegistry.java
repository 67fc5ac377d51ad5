// Stand-in for Flutter's PlatformViewRegistry: the Flutter engine is not served here. It maps each
// view type to its factory.
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public void registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        factories.put(viewTypeId, factory);
    }

    public PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
