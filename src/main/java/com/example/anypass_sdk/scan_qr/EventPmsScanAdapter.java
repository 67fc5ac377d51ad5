/*
 * Binds a list of event seat records to rows. Each row shows the artist name, a start date and
 * time line, and a nested vertical list of that event's tickets grouped by a seat and ticket
 * label. onBindViewHolder fills the text views and then passes the row's tickets to
 * setItemRecycle. That method groups them in an insertion-ordered map, turns each group into a
 * GroupTicketModel and installs a fresh TicketEventAdapter on the row's inner RecyclerView. The
 * isScan flag given to the constructor is handed unchanged to every nested adapter.
 */
package com.example.anypass_sdk.scan_qr;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.anypass_sdk.R;
import com.example.anypass_sdk.events.Converter;
import com.example.anypass_sdk.events.adapter.TicketEventAdapter;
import com.example.anypass_sdk.events.model.EventSeat;
import com.example.anypass_sdk.events.model.GroupTicketModel;
import com.example.anypass_sdk.events.model.TicketEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public class EventPmsScanAdapter extends RecyclerView.Adapter<EventPmsScanAdapter.EventPmsViewHolder> {
    private final Context mContext;
    private final List<EventSeat> eventSeatList;
    private final boolean isScan;

    public EventPmsScanAdapter(Context context, List<EventSeat> eventSeatList, boolean isScan) {
        this.mContext = context;
        this.eventSeatList = eventSeatList;
        this.isScan = isScan;
    }

    /**
     * Groups tickets under a label that joins seatType and ticketType with "/". A value is skipped
     * when it is null, empty, or the literal text "null" or "NULL". Example: seatType "A" with
     * ticketType "Adult" gives "A/Adult"; seatType null with ticketType "Adult" gives "Adult";
     * both unusable gives "", and that ticket is not shown.
     */
    private void setItemRecycle(RecyclerView rclTicket, List<TicketEvent> ticketEventList, boolean isScan) {
        // A recycled row shows no tickets of the event it was bound to before.
        rclTicket.setVisibility(View.GONE);
        // A null ticket list leaves the nested list hidden and its adapter untouched.
        if (ticketEventList != null) {
            // LinkedHashMap keeps the groups in the order their first ticket appears, so the
            // nested list follows the input order.
            LinkedHashMap<String, ArrayList<TicketEvent>> mapListGroup = new LinkedHashMap<>();
            for (int i = 0; i < ticketEventList.size(); i++) {
                TicketEvent ticketEvent = ticketEventList.get(i);
                ArrayList<String> lstTxt = new ArrayList<>();
                if (ticketEvent.seatType != null && !ticketEvent.seatType.equals("null") && !ticketEvent.seatType.equals("NULL") && !ticketEvent.seatType.isEmpty()) {
                    lstTxt.add(ticketEvent.seatType);
                }
                if (ticketEvent.ticketType != null && !ticketEvent.ticketType.equals("null") && !ticketEvent.ticketType.equals("NULL") && !ticketEvent.ticketType.isEmpty()) {
                    lstTxt.add(ticketEvent.ticketType);
                }
                String seatText = TextUtils.join("/", lstTxt);
                // A ticket with an empty label joins no group.
                if (!seatText.isEmpty()) {
                    if (mapListGroup.get(seatText) == null) {
                        ArrayList<TicketEvent> mapList = new ArrayList<>();
                        mapList.add(ticketEvent);
                        mapListGroup.put(seatText, mapList);
                    } else {
                        Objects.requireNonNull(mapListGroup.get(seatText)).add(ticketEvent);
                    }
                }
            }
            // With no usable group the nested list stays hidden.
            if (mapListGroup.isEmpty()) {
                return;
            }
            rclTicket.setVisibility(View.VISIBLE);
            ArrayList<GroupTicketModel> mapModels = new ArrayList<>();
            // Keys are read back by index through keySet().toArray(), which follows the map's
            // insertion order.
            for (int i = 0; i < mapListGroup.size(); i++) {
                String key = mapListGroup.keySet().toArray()[i].toString();
                mapModels.add(new GroupTicketModel(key, mapListGroup.get(key)));
            }
            // A new adapter and layout manager are set on every bind, replacing whatever the
            // recycled row held before.
            TicketEventAdapter ticketAdapter = new TicketEventAdapter(mContext, mapModels, isScan);
            rclTicket.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
            rclTicket.setAdapter(ticketAdapter);
        }
    }

    @Override
    public int getItemCount() {
        return eventSeatList.size();
    }

    @Override
    public void onBindViewHolder(EventPmsViewHolder holder, int pos) {
        // The artist name is cleared when null, so a recycled row never keeps the previous event's
        // name.
        final EventSeat eventSeat = eventSeatList.get(pos);
        if (eventSeat.artistName != null) {
            holder.tvArtistName.setText(eventSeat.artistName);
        } else {
            holder.tvArtistName.setText("");
        }
        // Dashes in the start date become slashes, followed by the day of week in parentheses,
        // then the start-time label and the formatted time. Each part whose source is null is left
        // out, but the label is always added.
        String info = "";
        if (eventSeat.eventStartDate != null) {
            info += eventSeat.eventStartDate.replace("-", "/");
        }
        if (eventSeat.eventStartDate != null) {
            info += " (" + Converter.getDayOfWeek(eventSeat.eventStartDate) + ") ";
        }
        info += mContext.getString(R.string.event_lbl_start_time);
        if (eventSeat.eventStartTime != null) {
            info += " " + Converter.getTimeStringFromOnlyTime(eventSeat.eventStartTime);
        }
        holder.tvInfoStart.setText(info);
        setItemRecycle(holder.ticketRcl, eventSeatList.get(pos).tickets, isScan);
    }

    @Override
    public EventPmsViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_seat_scan_row, parent, false);
        return new EventPmsViewHolder(view);
    }

    /**
     * Caches the three views looked up once from the event_seat_scan_row layout.
     */
    public static class EventPmsViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvInfoStart;
        private final TextView tvArtistName;
        private final RecyclerView ticketRcl;

        public EventPmsViewHolder(View view) {
            super(view);
            ticketRcl = view.findViewById(R.id.rcl_ticket);
            tvInfoStart = view.findViewById(R.id.tv_info_start);
            tvArtistName = view.findViewById(R.id.tv_artist_name);
        }
    }
}
