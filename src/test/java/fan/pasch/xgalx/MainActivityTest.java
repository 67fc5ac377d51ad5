/*
 * Starts MainActivity under Robolectric and talks to each platform channel and view it registers,
 * as Dart would, then checks the replies and their effects on the window, the sensors and files.
 * launch builds a fresh activity for every test and keeps its Dart executor. Tests call channels
 * by name and feed accelerometer readings through tilt. jpeg and jpegWithThumbnail build a photo
 * carrying an EXIF thumbnail, to see what removeExif strips and what it keeps.
 */
package fan.pasch.xgalx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    @Test
    public void launchRegistersChannelsAndViews() {
        FlutterEngine engine = activity.getFlutterEngine();

        // The record channel replies 1, and methods that the exif and anypass channels don't know
        // reply false rather than going unanswered.
        assertEquals(1, dart.callMethod("fan.panch.xg/method_channel_record", "disableCapture", null).getValue());
        assertEquals(false, dart.callMethod("av.exif", "other", null).getValue());
        assertEquals(false, dart.callMethod("anypass", "other", null).getValue());
        dart.listen("xg.app/orientation", null, null);
        dart.listen("aws.ivs.player.event", null, null);
        assertNotNull(engine.createPlatformView("FlutterIvsPlayerView", 1, Collections.emptyMap()).getView());
        assertNotNull(engine.createPlatformView("FlutterIvsBroadcastView", 2, null).getView());
    }

    @Test
    public void recordChannelSetsAndClearsFlagSecure() {
        String channel = "fan.panch.xg/method_channel_record";
        assertEquals(1, dart.callMethod(channel, "disableCapture", null).getValue());
        // disableCapture sets FLAG_SECURE on the activity's window and enableCapture clears it;
        // both reply 1, and a method the channel lacks is reported as not implemented.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secureFlag());
        assertEquals(1, dart.callMethod(channel, "enableCapture", null).getValue());
        assertEquals(0, secureFlag());
        assertTrue(dart.callMethod(channel, "startRecording", null).isNotImplemented());
    }

    @Test
    public void userAgentAnswersBothKeysWithTheWebViewAgent() {
        Object properties = dart.callMethod("fk_user_agent_replacement", "getProperties", null).getValue();
        String agent = WebSettings.getDefaultUserAgent(activity);
        // Both keys carry the same string, the default WebView user agent for this context.
        assertEquals(Map.of("userAgent", agent, "webViewUserAgent", agent), properties);
    }

    @Test
    public void orientationEmitsItsQuadrantWhileAutoRotateIsOn() {
        SensorManager sensors = (SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's sensor manager has no accelerometer until one is added, and tilt looks it
        // up by type.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        List<Object> events = new ArrayList<>();
        dart.listen("xg.app/orientation", null, new DartExecutor.EventListener() {
            public void onEvent(Object event) { events.add(event); }
            public void onError(String code, String message, Object details) { }
            public void onEndOfStream() { }
        });
        // Auto-rotate is switched on through the system setting before any reading, because
        // readings taken with it off emit nothing, as the last tilt shows.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // The window edges of 0 (on both sides of 360), 270, 180 and 90 degrees, then readings
        // between the windows.
        for (int degrees : new int[] {14, 346, 256, 194, 76, 105, 45}) {
            tilt(sensors, degrees);
        }
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        tilt(sensors, 0);
        // Readings 14 and 346 each give 0, so a repeated quadrant is sent again; 256 gives 1, 194
        // gives 2 and 76 gives 3, while 105, 45 and the reading taken after auto-rotate is turned
        // off give none.
        assertEquals(List.of(0, 0, 1, 2, 3), events);
    }

    @Test
    public void removeExifStripsGpsDateAndThumbnailTags() throws Exception {
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpegWithThumbnail());
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // GPS, date and thumbnail tags are written so that there is something to strip, and Make
        // is written as a tag that must survive.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "35/1,0/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2020:01:02 03:04:05");
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2020:01:02 03:04:05");
        exif.setAttribute("ThumbnailImageWidth", "4");
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        exif.saveAttributes();
        // Reading the file back confirms that the thumbnail tag was saved, so its absence later is
        // due to removeExif.
        assertEquals("4", new ExifInterface(photo.getPath()).getAttribute("ThumbnailImageWidth"));

        assertEquals(true, dart.callMethod("av.exif", "removeExif", Map.of("path", photo.getPath())).getValue());
        exif = new ExifInterface(photo.getPath());
        for (String tag : new String[] {ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
                ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, "ThumbnailImageWidth"}) {
            assertNull(tag, exif.getAttribute(tag));
        }
        assertEquals("Maker", exif.getAttribute(ExifInterface.TAG_MAKE));
        // A path with no file behind it gives false rather than an error reply.
        assertEquals(false, dart.callMethod("av.exif", "removeExif", Map.of("path", photo.getPath() + ".gone")).getValue());
    }

    private int secureFlag() {
        // Masks the window flags down to FLAG_SECURE, so the result is either that constant or 0.
        return activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
    }

    // OrientationEventListener reads the angle of gravity in the screen's plane.
    private static void tilt(SensorManager sensors, int degrees) {
        // Turning the device by the given degrees rotates gravity in the x-y plane: at 0 the angle
        // is 90, x is 0 and y is 9.8; at 90 the angle is 0, x is -9.8 and y is 0.
        double angle = Math.toRadians(90 - degrees);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {(float) -Math.cos(angle) * 9.8f, (float) Math.sin(angle) * 9.8f, 0})
                .build());
    }

    private static byte[] jpeg(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank square bitmap compressed at quality 90 gives a small valid JPEG of that size.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    // A JPEG whose EXIF holds IFD0 (orientation) and IFD1 pointing at an embedded thumbnail JPEG.
    private static byte[] jpegWithThumbnail() throws Exception {
        byte[] thumbnail = jpeg(4);
        byte[] image = jpeg(16);
        // The header takes 8 bytes, the first directory 18 and the second 30, so the thumbnail
        // starts at byte 56 and the buffer is 56 plus its length.
        ByteBuffer tiff = ByteBuffer.allocate(56 + thumbnail.length).order(ByteOrder.LITTLE_ENDIAN);
        tiff.put(new byte[] {'I', 'I', 42, 0}).putInt(8)
                .putShort((short) 1).putShort((short) 0x0112).putShort((short) 3).putInt(1).putInt(1).putInt(26)
                .putShort((short) 2).putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(56)
                .putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(thumbnail.length).putInt(0)
                .put(thumbnail);
        // The APP1 length counts its own two bytes and the six bytes of the Exif identifier, as
        // well as the TIFF data.
        int length = 8 + tiff.capacity();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length,
                'E', 'x', 'i', 'f', 0, 0});
        out.write(tiff.array());
        // The main image goes in without its first two bytes, its start-of-image marker, because
        // the output already opens with one.
        out.write(image, 2, image.length - 2);
        return out.toByteArray();
    }
}
