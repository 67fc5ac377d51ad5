/*
 * Gives Flutter a plain native Android view to embed as a platform view. The view has no content
 * of its own and asks its parent for the full display width and height, in pixels, taken from the
 * metrics passed at creation.
 */
package app.media;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;

public class DisplayPlatformView implements PlatformView
{
    private final View view;

    public DisplayPlatformView(Context context, BinaryMessenger messenger, int id, Map params, DisplayMetrics metrics)
    {
        view = new View(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(metrics.widthPixels, metrics.heightPixels));
    }

    @Override
    public View getView()
    {
        return view;
    }

    @Override
    public void dispose()
    { }
}
