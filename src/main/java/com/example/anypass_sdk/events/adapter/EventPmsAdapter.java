/*
 * Lists event seats, one row each, showing the start date with its weekday, a start-time label
 * with the HH:mm time, and the venue name. For each row, setItemRecycle sorts the seat's tickets
 * into groups by seat type and ticket type. It then hands the groups to a fresh TicketEventAdapter
 * in non-scan mode on the row's nested RecyclerView. Converter supplies the weekday and the
 * shortened time. The seat list is kept by reference, and getItemCount reads its size on each
 * call.
 */
package com.example.anypass_sdk.events.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.anypass_sdk.AnyPassSDK;
import com.example.anypass_sdk.R;
import com.example.anypass_sdk.events.Converter;
import com.example.anypass_sdk.events.model.EventSeat;
import com.example.anypass_sdk.events.model.GroupTicketModel;
import com.example.anypass_sdk.events.model.TicketEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public class EventPmsAdapter extends RecyclerView.Adapter<EventPmsAdapter.EventPmsViewHolder> {
    private final List<EventSeat> eventSeatList;
    private final Context mContext;

    public EventPmsAdapter(Context context, List<EventSeat> eventSeatList) {
        this.mContext = context;
        this.eventSeatList = eventSeatList;
    }

    // Groups tickets by "seatType/ticketType" and shows each group as a row
    private void setItemRecycle(RecyclerView recycler_view, List<TicketEvent> ticketEventList) {
        // LinkedHashMap keeps groups in the order their first ticket appears, which fixes the row
        // order of the nested list.
        LinkedHashMap<String, ArrayList<TicketEvent>> list_ticket_event = new LinkedHashMap<>();

        for (int i = 0; i < ticketEventList.size(); i++) {
            TicketEvent ticketEvent = ticketEventList.get(i);

            ArrayList<String> values = new ArrayList<>();
            String group_key;
            // Null, empty and the literal strings null and NULL count as missing. Seat type S with
            // ticket type Adult gives the key S/Adult, and a missing seat type gives just Adult. A
            // ticket missing both is skipped and never shown.
            if (ticketEvent.seatType != null && !ticketEvent.seatType.equals("null") && !ticketEvent.seatType.equals("NULL") && !ticketEvent.seatType.isEmpty()) {
                values.add(ticketEvent.seatType);
            }
            if (ticketEvent.ticketType != null && !ticketEvent.ticketType.equals("null") && !ticketEvent.ticketType.equals("NULL") && !ticketEvent.ticketType.isEmpty()) {
                values.add(ticketEvent.ticketType);
            }
            group_key = TextUtils.join("/", values);

            if (group_key.isEmpty()) continue;
            // The first ticket with a key opens a new list, and later tickets with the same key
            // are appended to it.
            if (list_ticket_event.get(group_key) == null) {
                ArrayList<TicketEvent> temp = new ArrayList<>();
                temp.add(ticketEvent);
                list_ticket_event.put(group_key, temp);
            } else {
                ArrayList<TicketEvent> temp = list_ticket_event.get(group_key);
                Objects.requireNonNull(temp).add(ticketEvent);
            }
        }

        // With no groups the nested list stays hidden.
        if (!list_ticket_event.isEmpty()) {
            recycler_view.setVisibility(View.VISIBLE);
            ArrayList<GroupTicketModel> groupTicketModelArrayList = new ArrayList<>();
            for (int i = 0; i < list_ticket_event.size(); i++) {
                // Keys are read back by index in insertion order, so each GroupTicketModel pairs a
                // key with its tickets in first-seen order.
                String key = list_ticket_event.keySet().toArray()[i].toString();
                groupTicketModelArrayList.add(new GroupTicketModel(key, list_ticket_event.get(key)));
            }
            // false selects non-scan mode, which means no white text and no reference-number
            // lines.
            TicketEventAdapter ticketEventAdapter = new TicketEventAdapter(mContext, groupTicketModelArrayList, false);
            // A new layout manager and adapter are set on every bind, replacing those of the seat
            // this view showed before.
            recycler_view.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
            recycler_view.setAdapter(ticketEventAdapter);
        }
    }

    @Override
    public int getItemCount() {
        return eventSeatList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull EventPmsViewHolder holder, int position) {
        EventSeat eventSeat = eventSeatList.get(position);
        String str_date = "";
        String str_time = "";
        String start_info;

        // The date reads as yyyy/MM/dd (EE) followed by the label. With no start date, the row
        // starts with the label itself.
        if (eventSeat.eventStartDate != null) {
            str_date += eventSeat.eventStartDate.replace("-", "/");
        }
        if (eventSeat.eventStartDate != null) {
            // If the date cannot be parsed, the weekday is empty and the row shows empty
            // parentheses.
            str_date += " (" + Converter.getDayOfWeek(eventSeat.eventStartDate) + ") ";
        }
        start_info = str_date + AnyPassSDK.createLocaleContext(mContext).getString(R.string.event_lbl_start_time);
        // With a start time, HH:mm:ss is cut to HH:mm and appended after a space. A time that
        // fails to parse leaves only a trailing space.
        if (eventSeat.eventStartTime != null) {
            str_time = Converter.getTimeStringFromOnlyTime(eventSeat.eventStartTime);
            start_info += (" " + str_time);
        }
        holder.tvInfoStart.setText(start_info);

        if (eventSeat.venueName != null) {
            holder.tvVenueName.setText(eventSeat.venueName);
        } else {
            holder.tvVenueName.setText("");
        }

        // A recycled row shows no tickets of the seat it was bound to before.
        holder.ticketRcl.setVisibility(View.GONE);
        // Without a ticket list, the nested list stays hidden from the reset above.
        if (eventSeat.tickets != null) {
            setItemRecycle(holder.ticketRcl, eventSeat.tickets);
        }
    }

    @NonNull
    @Override
    public EventPmsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.event_seat_row, viewGroup, false);
        return new EventPmsViewHolder(view);
    }

    /**
     * Caches the nested ticket list and the two text views of event_seat_row, so binds avoid
     * repeated lookups.
     */
    public static class EventPmsViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerView ticketRcl;
        private final TextView tvInfoStart;
        private final TextView tvVenueName;

        public EventPmsViewHolder(View itemView) {
            super(itemView);
            this.ticketRcl = itemView.findViewById(R.id.rcl_ticket);
            this.tvInfoStart = itemView.findViewById(R.id.tv_info_start);
            this.tvVenueName = itemView.findViewById(R.id.tv_venue_name);
        }
    }
}
