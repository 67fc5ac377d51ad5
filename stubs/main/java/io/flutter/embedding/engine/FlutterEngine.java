// Stand-in for Flutter's FlutterEngine: the Flutter engine is not served here. It holds the
// DartExecutor and the platform views, and creates platform views as the Dart app would.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();

    /** The context is what platform view factories get in create(). */
    public FlutterEngine(Context context) {
        this.context = context;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    /** Dart side: creates a platform view of a registered type. */
    public PlatformView createPlatformView(String viewType, int viewId, Object creationArgs) {
        PlatformViewFactory factory = platformViewsController.getRegistry().getFactory(viewType);
        if (factory == null) {
            throw new IllegalArgumentException("No platform view factory for " + viewType);
        }
        return factory.create(context, viewId, creationArgs);
    }
}
