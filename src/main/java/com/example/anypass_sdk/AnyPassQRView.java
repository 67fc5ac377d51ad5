/*
 * Shows a QR code built from the stored user id and the current time in seconds, mapped through a
 * character substitution. A progress bar counts down and the code is redrawn every 60 seconds. The
 * view can also list event seats and show a self-scan notice, both read from JSON. A caller uses
 * setupQRView(), which reads values from LocalStore, or passes them to the three-argument
 * setupQRView; that fills the event section through setEventPms, then calls refreshQR to draw the
 * code and start the countdown. The countdown is a Runnable on a main-thread Handler, which the
 * attach and detach callbacks stop and resume.
 */
package com.example.anypass_sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.anypass_sdk.events.Converter;
import com.example.anypass_sdk.events.adapter.EventPmsAdapter;
import com.example.anypass_sdk.events.model.EventSeat;
import com.example.anypass_sdk.events.model.SyncEventModel;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AnyPassQRView extends RelativeLayout {

    LinearLayout contentView;
    ImageView qrView;
    TextView tvNetwork;
    TextView tvTitle;
    LinearLayout llQrView;
    ConstraintLayout llNoteSelfScan;
    WebView webViewSelfScan;
    ProgressBar progressBar;
    LinearLayout refreshLayout;
    TextView tvRemaining;
    RecyclerView recyclerViewEvent;
    TextView tvRetrieved;
    TextView tvAccountName;
    /**
     * The handler uses the main looper, so every tick of progressRunnable updates views on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts the remaining 100 ms ticks; refreshQR sets it to 600, and 600 × 100 ms = 60 seconds.
     */
    private int progress = 0;
    /**
     * Stays null until the three-argument setupQRView runs; onAttachedToWindow checks it before
     * resuming the countdown.
     */
    private String userId;
    private ShowQRListener showQRListener;

    /**
     * Each run lowers progress by one, shows it on the bar and reposts itself 100 ms later. At
     * zero it calls refreshQR, which draws a new code and resets progress to 600, so the chain
     * repeats until its callbacks are removed.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (progress > 0) {
                progress--;
                progressBar.setProgress(progress);
                handler.postDelayed(this, 100);
            } else {
                refreshQR();
            }
        }
    };

    /**
     * Receives failures as messages: "userId is required." when setupQRView() finds no stored id,
     * and "Error generating QR." when encoding throws WriterException.
     */
    public interface ShowQRListener {
        void onShowQRFailed(String errorMessage);
    }


    public AnyPassQRView(Context context) {
        super(context);
        initView(null);
    }

    public AnyPassQRView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public AnyPassQRView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    /**
     * Inflates custom_qr_view into this layout and keeps references to its children; the three
     * labels take their strings from the context that AnyPassSDK.createLocaleContext returns.
     */
    private void initView(AttributeSet attrs) {
        View v = View.inflate(getContext(), R.layout.custom_qr_view, this);
        contentView = v.findViewById(R.id.content);
        tvNetwork = v.findViewById(R.id.tvNetwork);
        tvTitle = v.findViewById(R.id.tvTitle);
        qrView = v.findViewById(R.id.imgQR);
        progressBar = v.findViewById(R.id.progress);
        refreshLayout = v.findViewById(R.id.refreshLayout);
        tvRemaining = v.findViewById(R.id.tvRemainingTime);
        recyclerViewEvent = v.findViewById(R.id.recyclerViewEvent);
        tvRetrieved = v.findViewById(R.id.tvRetrieved);
        tvAccountName = v.findViewById(R.id.tvAccountName);
        llQrView = v.findViewById(R.id.ll_qr_view);
        llNoteSelfScan = v.findViewById(R.id.ll_note_self_scan);
        webViewSelfScan = v.findViewById(R.id.web_view_self_scan);


        Context localeContext = AnyPassSDK.createLocaleContext(getContext());
        tvNetwork.setText(localeContext.getString(R.string.title_network));
        tvTitle.setText(localeContext.getString(R.string.title_qr_view));
        tvRemaining.setText(localeContext.getString(R.string.title_qr_view_remain_time));
    }

    /**
     * genEncodeQr runs on every call, so each new code carries the current second.
     */
    private void refreshQR() {
        Bitmap bitmap = encodeAsBitmap(genEncodeQr(userId));
        qrView.setImageBitmap(bitmap);
        // Removing pending ticks before posting keeps a single countdown chain; without it, a tap
        // on refreshLayout mid-countdown would start a second chain and the bar would fall twice
        // as fast.
        handler.removeCallbacks(progressRunnable);
        progress = 600;
        handler.post(progressRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again goes on with the countdown that detaching stopped.
        handler.removeCallbacks(progressRunnable);
        // A view attached before setup has no userId and does not tick; refreshQR starts the
        // countdown later.
        if (userId != null) {
            handler.post(progressRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping the ticks here keeps the handler from updating and redrawing a view that is no
        // longer attached.
        handler.removeCallbacks(progressRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Draws a square bitmap whose side is 80% of the screen height in landscape, or 80% of the
     * width otherwise; a 1080-pixel-wide portrait screen gives (int)(1080 × 0.8) = 864. On
     * WriterException the result is null, and the listener, if one is set, is told first.
     */
    private Bitmap encodeAsBitmap(String content) {
        Bitmap bitmap = null;
        try {
            int orientation = getResources().getConfiguration().orientation;
            int sizeQR;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                sizeQR = (int) (AnyPassSDK.getScreenHeight() * 0.8);
            } else {
                sizeQR = (int) (AnyPassSDK.getScreenWidth() * 0.8);
            }
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // A margin of zero drops the blank border, so the code fills the requested size.
            hints.put(EncodeHintType.MARGIN, 0);
            BitMatrix b = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, sizeQR, sizeQR, hints);
            // The sizes are read back from the matrix, so the pixel array matches what the writer
            // returned.
            int w = b.getWidth();
            int h = b.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Pixels are stored row by row, so pixel (x, y) goes to index y × w + x; set
                    // modules are black and the rest white.
                    pixels[y * w + x] = b.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        } catch (WriterException e) {
            if (showQRListener != null) {
                showQRListener.onShowQRFailed("Error generating QR.");
            }
            else
                return null;
        }

        return bitmap;
    }

    /**
     * Builds "id.seconds" and maps it one character at a time through AnyPassSDK's two tables. A
     * character found at index i of plainTable becomes the character at index i of substTable, and
     * a character not in plainTable is dropped. Example: id "\"u1\"" at 12,345,678 ms becomes
     * "u1.12345" before mapping.
     */
    private String genEncodeQr(String userId) {
        // Integer division by 1000 already gives whole seconds, so the string round trip and floor
        // leave the value unchanged.
        long time = (long) Math.floor(Double.parseDouble(String.valueOf(Calendar.getInstance().getTimeInMillis()/1000)));

        // Double quotes are removed from the id before it is joined with the time.
        userId = userId.replaceAll("\"", "");

        String content = userId.concat(".").concat(String.valueOf(time));

        String plainTable = AnyPassSDK.plainTable;
        String substTable  = AnyPassSDK.substTable;

        StringBuilder encodeContent = new StringBuilder();
        int pos;

        for( int i = 0; i < content.length(); i++){
            pos = plainTable.indexOf(content.charAt(i));
            if(pos != -1){
                encodeContent.append(substTable.charAt(pos));
            }
        }

        return encodeContent.toString();
    }

    public void setShowQRListener(ShowQRListener showQRListener) {
        this.showQRListener = showQRListener;
    }

    /**
     * Reads the id, account name and event JSON from LocalStore. An empty id hides the whole
     * content, tells the listener and returns, so no code is drawn and no countdown starts.
     */
    public void setupQRView() {
        LocalStore localStore = new LocalStore(getContext());
        String userId = localStore.getUserId();
        String eventQrJson = localStore.getEventQrJson();
        String tvAccountName = localStore.getAccountName();

        if (userId.isEmpty()) {
            contentView.setVisibility(GONE);
            if (showQRListener != null) {
                showQRListener.onShowQRFailed("userId is required.");
            }
            return;
        }

        setupQRView(userId, tvAccountName, eventQrJson);
    }

    /**
     * Null or empty JSON hides the seat list and its label. Otherwise a seat is kept only while
     * now lies strictly between its publish start and end; a seat with a missing or unparsable
     * bound is skipped. When the model has no events, the list's visibility is left as it was.
     */
    private void setEventPms(String eventQrJson) {
        try {
            if (eventQrJson == null || eventQrJson.isEmpty()) {
                recyclerViewEvent.setVisibility(GONE);
                tvRetrieved.setVisibility(GONE);
                return;
            }

            Gson gson = new Gson();
            SyncEventModel syncEventModel = gson.fromJson(eventQrJson, SyncEventModel.class);

            if (syncEventModel != null && syncEventModel.events != null && !syncEventModel.events.isEmpty()) {
                Date now = new Date();
                List<EventSeat> eventSeats = new ArrayList<>();

                for (EventSeat eventSeat : syncEventModel.events) {
                    if (eventSeat.seatInfoPublishStart != null && eventSeat.seatInfoPublishEnd != null) {
                        Date seatInfoPublishStart = Converter.getDateTimeFromString(eventSeat.seatInfoPublishStart);
                        Date seatInfoPublishEnd = Converter.getDateTimeFromString(eventSeat.seatInfoPublishEnd);

                        if (seatInfoPublishStart != null && seatInfoPublishEnd != null) {
                            if (now.getTime() > seatInfoPublishStart.getTime() && seatInfoPublishEnd.getTime() > now.getTime()) {
                                eventSeats.add(eventSeat);
                            }
                        }
                    }
                }

                if (!eventSeats.isEmpty()) {
                    recyclerViewEvent.setVisibility(VISIBLE);
                    tvRetrieved.setVisibility(VISIBLE);

                    Context localeContext = AnyPassSDK.createLocaleContext(getContext());
                    // The label shows the model's retrievedAt, formatted by Converter, after a ※
                    // mark.
                    String retrieved = "※" + localeContext.getString(R.string.title_retrieved_at, Converter.getFullTimeString(syncEventModel.retrievedAt));
                    tvRetrieved.setText(retrieved);

                    EventPmsAdapter eventPmsAdapter = new EventPmsAdapter(getContext(), eventSeats);
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                    recyclerViewEvent.setLayoutManager(layoutManager);
                    recyclerViewEvent.setAdapter(eventPmsAdapter);
                } else {
                    recyclerViewEvent.setVisibility(GONE);
                    tvRetrieved.setVisibility(GONE);
                }
            }

            // The self-scan notice replaces the QR area only inside its own strict publish window,
            // and only when both the English and Japanese texts are non-empty; otherwise the QR
            // area stays as it was.
            if (syncEventModel != null && syncEventModel.selfScan != null) {
                String selfScanIsPublished = syncEventModel.selfScan.getSelf_scan_modal_text_publish_start();
                String selfScanPublishEnd = syncEventModel.selfScan.getSelf_scan_modal_text_publish_end();

                if (selfScanIsPublished != null && selfScanPublishEnd != null) {
                    Date date = new Date();
                    Date selfScanPublishStart = Converter.getDateTimeFromString(selfScanIsPublished);
                    Date selfScanEnd = Converter.getDateTimeFromString(selfScanPublishEnd);

                    if (selfScanPublishStart != null && selfScanEnd != null) {
                        if (date.getTime() > selfScanPublishStart.getTime() && date.getTime() < selfScanEnd.getTime()) {
                            String contentEn = syncEventModel.selfScan.getSelf_scan_modal_text_en();
                            String contentJp = syncEventModel.selfScan.getSelf_scan_modal_text_ja();

                            if (contentEn == null || contentEn.isEmpty() || contentJp == null || contentJp.isEmpty()) {
                                return;
                            }
                            llQrView.setVisibility(GONE);
                            llNoteSelfScan.setVisibility(VISIBLE);
                            // English text is used when the default locale's language is English;
                            // every other language gets the Japanese text.
                            if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                                // Load English content
                                webViewSelfScan.loadDataWithBaseURL(null, contentEn, "text/html; charset=utf-8", "UTF-8", null);
                            } else {
                                // Load Japanese content
                                webViewSelfScan.loadDataWithBaseURL(null, contentJp, "text/html; charset=utf-8", "UTF-8", null);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as malformed JSON from Gson, hides the seat list and its label;
            // the QR and self-scan areas keep their current state.
            Log.d("AAA", "Reading seats event data error " + e);
            recyclerViewEvent.setVisibility(GONE);
            tvRetrieved.setVisibility(GONE);
        }
    }

    /**
     * userId is stored before refreshQR because genEncodeQr reads that field. setEventPms runs
     * first, so the QR area may already be hidden, yet the code is still generated and the
     * countdown still runs.
     */
    public void setupQRView(String userId, String tvAccountName, String eventQrJson) {
        contentView.setVisibility(VISIBLE);
        this.tvAccountName.setText(tvAccountName);
        this.userId = userId;

        setEventPms(eventQrJson);
        refreshQR();

        // A tap redraws the code at once and restarts the countdown at 600 ticks.
        refreshLayout.setOnClickListener(v -> refreshQR());
    }

}
