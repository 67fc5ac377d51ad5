/*
 * Builds Flutter platform views backed by IvsPlayerView, passing each the messenger stored at
 * construction, the view id and the creation arguments cast to a map.
 */
package app.media;

import android.content.Context;

import java.util.Map;

import fan.pasch.xgalx.IvsPlayerView;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

public class IvsPlayerViewFactory extends PlatformViewFactory
{
    public BinaryMessenger messenger;

    public IvsPlayerViewFactory(BinaryMessenger messenger)
    {
        // The standard message codec decodes creation arguments, so a Dart map arrives as a Map.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int id, Object args)
    {
        return new IvsPlayerView(context, messenger, id, (Map)args);
    }
}
