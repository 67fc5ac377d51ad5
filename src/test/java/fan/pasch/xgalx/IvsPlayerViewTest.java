/*
 * Drives the player plugin through its method channel the way Dart would, under Robolectric, and
 * checks the replies, the event stream and the native view's state. launch starts MainActivity and
 * subscribes to the event stream before any test runs, so events collects everything the plugin
 * sends. call sends one method and then drains the main looper, so the events and logs posted by
 * that call have arrived before the next assertion reads them.
 */
package fan.pasch.xgalx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.amazonaws.ivs.player.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class IvsPlayerViewTest {
    private static final String URL = "https://example.com/live.m3u8";
    /**
     * Filled only by the listener registered in launch; JUnit makes a new instance for each test,
     * so the list starts empty every time.
     */
    private final List<Object> events = new ArrayList<>();
    private FlutterEngine engine;
    private DartExecutor dart;

    @Before
    public void launch() {
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
        dart = engine.getDartExecutor();
        dart.listen("aws.ivs.player.event", null, new DartExecutor.EventListener() {
            public void onEvent(Object event) { events.add(event); }
            public void onError(String code, String message, Object details) { }
            public void onEndOfStream() { }
        });
    }

    @Test
    public void loadBuffersThenPlays() {
        engine.createPlatformView("FlutterIvsPlayerView", 1, Map.of());
        assertEquals(false, call("isPlaying", null));
        assertEquals(true, call("load", Map.of("url", URL)));
        // A successful load emits three state events in this order, and pause then adds idle as
        // the fourth.
        assertEquals(List.of("buffering", "ready", "playing"), events);
        assertEquals(true, call("isPlaying", null));
        assertEquals(true, call("pause", null));
        assertEquals("idle", events.get(3));
        assertEquals(false, call("isPlaying", null));
    }

    @Test
    public void controlsMuteReleaseAndReportErrors() {
        PlayerView view = (PlayerView) engine.createPlatformView("FlutterIvsPlayerView", 1, Map.of()).getView();
        assertEquals(true, call("mute_video", Map.of("isMute", true)));
        assertEquals(0f, view.getPlayer().getVolume(), 0);
        assertEquals(true, call("mute_video", Map.of("isMute", false)));
        assertEquals(1f, view.getPlayer().getVolume(), 0);

        // A URL with an rtmp scheme still gets true as the reply, but the failure shows only as a
        // log line under the view's tag, and no event is sent.
        assertEquals(true, call("load", Map.of("url", "rtmp://example.com/live")));
        assertTrue(events.isEmpty());
        assertEquals("onError:Cannot load rtmp://example.com/live",
                ShadowLog.getLogsForTag("FlutterIvsPlayerView").get(0).msg);

        assertEquals(true, call("release_video", null));
        // Cleared so the next checks see only what follows the release: a load then emits nothing,
        // and seek answers false.
        events.clear();
        call("load", Map.of("url", URL));
        assertTrue(events.isEmpty());
        assertEquals(false, call("seek", null));
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-xhdpi")
    public void broadcastViewTakesTheDisplaySize() {
        ViewGroup.LayoutParams size = engine.createPlatformView("FlutterIvsBroadcastView", 2, null).getView().getLayoutParams();
        // 400 by 700 dp at xhdpi, a density of 2, gives 800 by 1400 pixels.
        assertEquals(800, size.width);
        assertEquals(1400, size.height);
    }

    private Object call(String method, Object args) {
        // The reply is read before idling, because what the call posts to the looper only arrives
        // once the looper runs.
        Object value = dart.callMethod("aws.ivs.player", method, args).getValue();
        shadowOf(Looper.getMainLooper()).idle();
        return value;
    }
}
