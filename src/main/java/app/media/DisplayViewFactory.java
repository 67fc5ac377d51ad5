/*
 * Builds Flutter platform views of type DisplayPlatformView on request from the Flutter side. Each
 * view gets the messenger stored at construction, the view id, the creation arguments as a map,
 * and the display metrics read at creation time.
 */
package app.media;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Map;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

public class DisplayViewFactory extends PlatformViewFactory
{
    public BinaryMessenger messenger;

    public DisplayViewFactory(final BinaryMessenger messenger)
    {
        // Creation arguments are decoded with the standard message codec, so a map sent from Dart
        // reaches create as a Map.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(final Context context, final int id, final Object args)
    {
        final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();

        // From API level R onward the real metrics are read, which are not reduced by system
        // decorations as getMetrics may be.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            wm.getDefaultDisplay().getRealMetrics(metrics);
        else
            wm.getDefaultDisplay().getMetrics(metrics);

        return new DisplayPlatformView(
            context,
            messenger,
            id,
            (Map)args,
            metrics
        );
    }
}
