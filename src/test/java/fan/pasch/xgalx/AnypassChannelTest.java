/*
 * Exercises the anypass method channel on MainActivity. call sends a method with default web,
 * domain and api arguments through the Dart executor and returns the reply, and showQr opens the
 * QR dialog fragment and lays it out at a fixed width so that its lists bind rows. The tests check
 * that a second init keeps the first domain, that setQrJson's events are filtered by publish
 * window and shown with grouped tickets, and that the QR image decodes to the user id and the
 * current time. They also check that the language code switches the strings and that failures
 * either answer false or reach the listener, which logs under QRShowing.
 */
package fan.pasch.xgalx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.anypass_sdk.AnyPassSDK;
import com.example.anypass_sdk.AuthenticationFlowTest;
import com.example.anypass_sdk.LocalStore;
import com.example.anypass_sdk.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class AnypassChannelTest {
    private static final String DOMAIN = "https://anypass.example";
    private static final String API = "http://127.0.0.1:1/";
    // Seats of "Now Hall" are published now; the others' windows are over, to come or absent.
    private static final String JSON = """
        {"user_data": {"disp_user_name": "Taro"}, "retrieved_at": "2024/05/06 07:08:09", "events": [
          {"venue_name": "Now Hall", "event_start_date": "2024-05-06", "event_start_time": "18:30:00",
           "seat_info_publish_start": "2000/01/01", "seat_info_publish_end": "2099-12-31 23:59:59", "tickets": [
            {"seat_type": "S", "ticket_type": "Adult", "area": "A", "number": "1"},
            {"seat_type": "NULL", "ticket_type": "Child", "doorway": "East", "hallway": "null", "floor": "",
             "column": "NULL", "number": "3"},
            {"seat_type": "S", "ticket_type": "Adult", "area": "A", "number": "2"},
            {"seat_type": "null", "ticket_type": "", "area": "B"}]},
          {"event_start_date": "2024-05-07", "seat_info_publish_start": "2000/01/01",
           "seat_info_publish_end": "2099-12-31 23:59:59", "tickets": [{"seat_type": "null", "area": "C"}]},
          {"venue_name": "Past Hall", "seat_info_publish_start": "2000-01-01", "seat_info_publish_end": "2001/01/01"},
          {"venue_name": "Later Hall", "seat_info_publish_start": "2098-01-01", "seat_info_publish_end": "2099-01-01"},
          {"venue_name": "Bad Hall", "seat_info_publish_start": "soon", "seat_info_publish_end": "2099-01-01"},
          {"venue_name": "Open Hall"}]}""";

    /**
     * Built fresh before each test, after the SDK reset, so call and showQr act on this activity's
     * engine.
     */
    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void launch() throws Exception {
        AuthenticationFlowTest.resetSdk();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    @Test
    public void showQrShowsUserIdAndTimeWithTheSeatsPublishedNow() throws Exception {
        // init with the default arguments answers true; a second init with other addresses also
        // answers true, but the domain from the first call stays.
        assertEquals(true, call("init"));
        assertEquals(true, call("init", "web", "https://other.example", "api", "http://127.0.0.1:2/"));
        assertEquals(DOMAIN, AnyPassSDK.getInstance().getDomain());
        // The UUID and user id are written straight into LocalStore, and the channel reads them
        // back from there.
        LocalStore store = new LocalStore(activity);
        UUID uuid = UUID.randomUUID();
        store.setUUID(uuid);
        assertEquals(uuid.toString(), call("getAnypassUUID"));
        // The stored id keeps its JSON quotes, yet the QR text starts with user42 without them, so
        // the quotes are dropped on the way into the code.
        store.setUserId("\"user42\"");
        assertEquals(true, call("setQrJson", "json", JSON));

        View dialog = showQr();
        String plain = qrText((ImageView) dialog.findViewById(R.id.imgQR));
        assertTrue(plain, plain.startsWith("user42."));
        // The QR text is the user id, a dot, then Unix seconds; substring(7) skips the seven
        // characters of user42. and the seconds must be within 2 of now.
        assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(plain.substring(7)), 2);
        assertEquals("Taro", text(dialog, R.id.tvAccountName));
        // retrieved_at is shown with its weekday added and its seconds dropped.
        assertEquals("※Information as of 2024/05/06 (Mon) 07:08", text(dialog, R.id.tvRetrieved));

        RecyclerView events = dialog.findViewById(R.id.recyclerViewEvent);
        // Two events are kept; the past, future, unparsable and window-less ones are dropped.
        assertEquals(2, events.getAdapter().getItemCount());
        View seat = events.getChildAt(0);
        assertEquals("Now Hall", text(seat, R.id.tv_venue_name));
        // The start line joins event_start_date, its weekday and event_start_time cut to hours and
        // minutes.
        assertEquals("2024/05/06 (Mon) Start 18:30", text(seat, R.id.tv_info_start));
        // Tickets group by seat/ticket type in first-seen order; one with neither is left out.
        RecyclerView groups = seat.findViewById(R.id.rcl_ticket);
        // From four tickets: two S/Adult, one Child whose seat type is the text NULL, and one with
        // seat type null and an empty ticket type, which is left out. The strings NULL, null and
        // empty count as absent, which is how East/3 skips hallway, floor and column.
        assertEquals(2, groups.getAdapter().getItemCount());
        View adult = groups.getChildAt(0);
        assertEquals("S/Adult", text(adult, R.id.tv_seat_type));
        assertEquals("A/1", text(adult, R.id.tv_ticket_info));
        // Further tickets in a group are added as extra rows under ll_ticket_info, so the second
        // S/Adult ticket is child 1.
        assertEquals("A/2", ((TextView) ((ViewGroup) adult.findViewById(R.id.ll_ticket_info)).getChildAt(1)).getText().toString());
        assertEquals("Child", text(groups.getChildAt(1), R.id.tv_seat_type));
        assertEquals("East/3", text(groups.getChildAt(1), R.id.tv_ticket_info));
        // Rows bound again keep nothing of their last bind.
        ((RecyclerView.Adapter) groups.getAdapter()).bindViewHolder(groups.getChildViewHolder(adult), 0);
        // Still two rows after the rebind, so the rows from the earlier bind are cleared before
        // new ones are added.
        assertEquals(2, ((ViewGroup) adult.findViewById(R.id.ll_ticket_info)).getChildCount());
        ((RecyclerView.Adapter) events.getAdapter()).bindViewHolder(events.getChildViewHolder(seat), 1);
        // Event 1's only ticket has nothing to show, so its ticket list is hidden on the reused
        // row.
        assertEquals(View.GONE, groups.getVisibility());

        dialog.findViewById(R.id.closeIcon).performClick();
        // Idling runs the dismiss transaction so that the fragment is gone before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(qrDialog());
        // The closed view's QR countdown stops.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // Closing is reported to the listener, which logs it as the first QRShowing message.
        assertEquals("onQrDidClose", ShadowLog.getLogsForTag("QRShowing").get(0).msg);
    }

    @Test
    public void languageCodeSwitchesTheQrViewStrings() {
        // A user id is stored first, so showQR gets past its user id check.
        new LocalStore(activity).setUserId("u1");
        // The new language applies from the next showQR on, and the domain from the default
        // arguments still holds.
        assertEquals(true, call("setLanguageCode", "languageCode", "ja"));
        assertEquals(DOMAIN, AnyPassSDK.getInstance().getDomain());
        View dialog = showQr();
        assertEquals("入場用QRコード", text(dialog, R.id.tvTitle));
        dialog.findViewById(R.id.closeIcon).performClick();
        call("setLanguageCode", "languageCode", "en");
        assertEquals("Entry QR code", text(showQr(), R.id.tvTitle));
    }

    @Test
    public void failuresAnswerFalseOrReachTheListener() {
        // verifyPhoneNumber answers false through the channel in this setup.
        assertEquals(false, call("verifyPhoneNumber"));
        // Without a user id the dialog closes itself and the SDK's listener hears why.
        assertEquals(true, call("showQR"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(qrDialog());
        // The reason reaches the listener as the code, a dash, then the message.
        assertEquals("NG_ERROR - userId is required.", ShadowLog.getLogsForTag("QRShowing").get(0).msg);
    }

    // The stand-in's MethodCall.argument is not @Nullable as Flutter's is, so every key is sent.
    private Object call(String method, String... keysAndValues) {
        // Defaults first; each key/value pair then overrides or adds. keysAndValues must have an
        // even length, or reading the last value throws.
        Map<String, Object> args = new HashMap<>(Map.of("web", DOMAIN, "domain", DOMAIN, "api", API));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // getValue is the reply that the channel handler gave for this call.
        return dart.callMethod("anypass", method, args).getValue();
    }

    private Fragment qrDialog() {
        return activity.getSupportFragmentManager().findFragmentByTag("CustomDialogQRFragment");
    }

    private View showQr() {
        assertEquals(true, call("showQR"));
        shadowOf(Looper.getMainLooper()).idle();
        View view = qrDialog().getView();
        // An exact 320-pixel width with an unbounded height, so that the whole dialog lays out and
        // its RecyclerViews create their rows for getChildAt.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The QR's text, decoded and turned back through the substitution tables. */
    public static String qrText(ImageView view) throws Exception {
        // Expects the ImageView to hold a BitmapDrawable; the pixels are read as ARGB ints, which
        // is the form RGBLuminanceSource takes.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // PURE_BARCODE tells the reader that the image holds only the code, so it can skip
        // searching for the symbol.
        String qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        StringBuilder plain = new StringBuilder();
        for (char c : qr.toCharArray()) {
            // Each decoded character is found in substTable and replaced by the character at the
            // same index of plainTable; a character missing from substTable gives -1 and charAt
            // throws.
            plain.append(AnyPassSDK.plainTable.charAt(AnyPassSDK.substTable.indexOf(c)));
        }
        return plain.toString();
    }
}
