/*
 * Checks several helpers. Glide's image header parsing is checked over files, streams and buffers,
 * the flow Consumer over how it pairs emitted values with waiting continuations by tag,
 * MicPermissionHelper over its requests and results, and Converter over its date parsing. The
 * image fixtures are 8x8 JPEG and PNG files in the cache directory. Recorder collects what each
 * continuation is resumed with.
 */
package fan.pasch.xgalx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.example.anypass_sdk.events.Converter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import app.flow.Consumer;
import app.flow.FlowFactory;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import permission.MicPermissionHelper;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void imageHeaderParsersGiveTypeAndOrientationFromEverySource() throws IOException {
        List<ImageHeaderParser> parsers = List.of(new DefaultImageHeaderParser());
        ArrayPool pool = new LruArrayPool();
        File jpeg = image(Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // Orientation 6 is written into the JPEG's EXIF so that the parsers have a value other
        // than the default to find.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // The PNG carries no orientation, which is why its expected answer below is -1.
        File png = image(Bitmap.CompressFormat.PNG);

        // A stream without mark support is wrapped.
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, new FileInputStream(jpeg), pool));
        // Each rewinder call opens a fresh descriptor, so every read starts at the file's
        // beginning.
        assertEquals(ImageType.JPEG, ImageHeaderParserUtils.getType(parsers, rewinder(jpeg), pool));
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, rewinder(jpeg), pool));
        // An ARGB_8888 bitmap compresses to a PNG with alpha, which is reported as PNG_A.
        assertEquals(ImageType.PNG_A, ImageHeaderParserUtils.getType(parsers, rewinder(png), pool));
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(parsers, rewinder(png), pool));
        // Streams and buffers are rewound after each parser, so the same one reads again.
        for (File file : new File[] {jpeg, png}) {
            // The same stream and the same buffer serve both calls in turn, so a failure here
            // shows that a parser left its source unrewound.
            byte[] bytes = Files.readAllBytes(file.toPath());
            ImageType type = file == jpeg ? ImageType.JPEG : ImageType.PNG_A;
            int orientation = file == jpeg ? 6 : -1;
            InputStream stream = new ByteArrayInputStream(bytes);
            assertEquals(type, ImageHeaderParserUtils.getType(parsers, stream, pool));
            assertEquals(orientation, ImageHeaderParserUtils.getOrientation(parsers, stream, pool));
            // The next read still returns the first byte, so the stream has been reset to its
            // start.
            assertEquals(bytes[0], (byte) stream.read());
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            assertEquals(type, ImageHeaderParserUtils.getType(parsers, buffer));
            assertEquals(orientation, ImageHeaderParserUtils.getOrientation(parsers, buffer, pool));
            // The buffer's position is back at zero after both calls.
            assertEquals(0, buffer.position());
        }
        // Unrecognised bytes give UNKNOWN and -1, and so does an empty parser list whatever the
        // source.
        byte[] text = "not an image".getBytes();
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(parsers, ByteBuffer.wrap(text)));
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(parsers, new ByteArrayInputStream(text), pool));
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(List.of(), new FileInputStream(jpeg), pool));
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(List.of(), ByteBuffer.wrap(text), pool));
    }

    @Test
    public void flowProducesWhatWasEmittedUnderTheSameTagAndConsumer() {
        // Two consumers from the same factory: a value emitted on one is never produced by the
        // other, even under the same tag.
        Consumer consumer = FlowFactory.instance.create();
        Consumer other = FlowFactory.instance.create();
        Recorder emitted = new Recorder(), waiting = new Recorder(), otherWaiting = new Recorder();

        // When emit is given a continuation, it resumes that continuation with Unit.
        consumer.emit("first", emitted, "a");
        assertEquals(List.of(Unit.INSTANCE), emitted.results);
        // A produce after an emit returns the stored value at once instead of suspending.
        assertEquals("first", consumer.produce("a", new Recorder()));
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Nothing is stored under b yet, so produce returns the suspension marker and waiting is
        // resumed later.
        assertSame(suspended, consumer.produce("b", waiting));
        assertSame(suspended, other.produce("a", otherWaiting));
        // An emit under a does not wake the waiter on b.
        consumer.emit("second", null, "a");
        assertTrue(waiting.results.isEmpty());
        consumer.emit("third", null, "b");
        consumer.emit("fourth", null, "b");
        // waiting receives only third; the fourth emit reaches it no more.
        assertEquals(List.of("third"), waiting.results);
        // The waiter on a in other is not resumed by emits on consumer.
        assertTrue(otherWaiting.results.isEmpty());
    }

    @Test
    public void micPermissionAnswersFromTheGrantOrTheRequestResult() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MicPermissionHelper helper = new MicPermissionHelper();
        List<Boolean> results = new ArrayList<>();
        String[] mic = {Manifest.permission.RECORD_AUDIO};

        // Before setActivity the request answers false at once; that is the first result.
        helper.requestMicPermission(results::add);
        helper.setActivity(activity);
        helper.requestMicPermission(results::add);
        // With an activity and no grant, the helper requests RECORD_AUDIO with request code 1001.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A result for another request code is not handled and adds nothing.
        assertFalse(helper.onRequestPermissionsResult(1002, mic, new int[] {PackageManager.PERMISSION_GRANTED}));
        // The matching result is handled and passes true to the pending callback.
        assertTrue(helper.onRequestPermissionsResult(1001, mic, new int[] {PackageManager.PERMISSION_GRANTED}));
        // No callback is pending after the first result, so a repeat returns false and adds
        // nothing.
        assertFalse(helper.onRequestPermissionsResult(1001, mic, new int[] {PackageManager.PERMISSION_GRANTED}));
        helper.requestMicPermission(results::add);
        // A denied result is handled and passes false.
        assertTrue(helper.onRequestPermissionsResult(1001, mic, new int[] {PackageManager.PERMISSION_DENIED}));
        helper.requestMicPermission(results::add);
        // An empty grant array is handled and counts as denied.
        assertTrue(helper.onRequestPermissionsResult(1001, mic, new int[0]));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is granted, the request answers true straight away without asking.
        helper.requestMicPermission(results::add);
        assertEquals(List.of(false, true, false, false, true), results);
    }

    @Test
    public void converterReadsBothSeparatorsAndDateOnlyAsMidnight() {
        // GregorianCalendar months are zero-based, so 4 matches 05 in the text; the slash and dash
        // forms give the same instant.
        assertEquals(new GregorianCalendar(2024, 4, 6, 7, 8, 9).getTime(), Converter.getDateTimeFromString("2024/05/06 07:08:09"));
        assertEquals(new GregorianCalendar(2024, 4, 6, 7, 8, 9).getTime(), Converter.getDateTimeFromString("2024-05-06 07:08:09"));
        // A date alone parses to midnight of that day.
        assertEquals(new GregorianCalendar(2024, 4, 6).getTime(), Converter.getDateTimeFromString("2024/05/06"));
        assertNull(Converter.getDateTimeFromString(null));
        // Both null and a dotted format give null rather than throwing.
        assertNull(Converter.getDateTimeFromString("06.05.2024"));
    }

    private static File image(Bitmap.CompressFormat format) throws IOException {
        // Created in the app cache directory, with an extension taken from the format name.
        File file = File.createTempFile("image", "." + format.name().toLowerCase(), RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 blank ARGB bitmap is enough for the header parsers; the quality of 90 matters
            // only for JPEG.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return file;
    }

    // Robolectric's Os.lseek leaves the position alone, so each read gets a fresh descriptor.
    private static ParcelFileDescriptorRewinder rewinder(File file) throws IOException {
        return new ParcelFileDescriptorRewinder(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
    }

    /**
     * A continuation that records every value it is resumed with, in order, so that a test can
     * read which results reached it.
     */
    private static final class Recorder implements Continuation<Object> {
        final List<Object> results = new ArrayList<>();

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            results.add(result);
        }
    }
}
