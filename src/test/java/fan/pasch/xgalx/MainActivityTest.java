package fan.pasch.xgalx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchRegistersChannelsAndViews() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        DartExecutor dart = engine.getDartExecutor();

        assertEquals(1, dart.callMethod("fan.panch.xg/method_channel_record", "disableCapture", null).getValue());
        assertEquals(false, dart.callMethod("av.exif", "other", null).getValue());
        assertEquals(false, dart.callMethod("anypass", "other", null).getValue());
        dart.listen("xg.app/orientation", null, null);
        dart.listen("aws.ivs.player.event", null, null);
        assertNotNull(engine.createPlatformView("FlutterIvsPlayerView", 1, Collections.emptyMap()).getView());
        assertNotNull(engine.createPlatformView("FlutterIvsBroadcastView", 2, null).getView());
    }
}
