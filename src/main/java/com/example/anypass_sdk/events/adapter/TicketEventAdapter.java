/*
 * Binds groups of tickets, one row per GroupTicketModel, showing the group label and one text
 * block per ticket. The first ticket's text goes into the layout's tvTicketInfo. Every further
 * ticket gets a MyTextViewCenter built in code and added to llTicketInfo, which is cut back to its
 * first child on each bind. isScan is fixed per adapter; it switches the text to white and puts a
 * reference-number line above each ticket's detail when the ticket has a reference.
 * EventPmsAdapter creates this adapter with isScan false.
 */
package com.example.anypass_sdk.events.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.anypass_sdk.MyTextViewCenter;
import com.example.anypass_sdk.R;
import com.example.anypass_sdk.events.model.GroupTicketModel;
import com.example.anypass_sdk.events.model.TicketEvent;

import java.util.List;

import androidx.core.content.res.ResourcesCompat;

public class TicketEventAdapter extends RecyclerView.Adapter<TicketEventAdapter.TicketEventViewHolder> {
    private final List<GroupTicketModel> ticketEventList;
    private final Context mContext;
    /**
     * Fixed for the adapter's life, so every row is bound in the same mode.
     */
    private final boolean isScan;

    public TicketEventAdapter(Context context, List<GroupTicketModel> ticketEventList, boolean isScan) {
        this.ticketEventList = ticketEventList;
        this.mContext = context;
        this.isScan = isScan;
    }

    @Override
    public int getItemCount() {
        return ticketEventList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull TicketEventViewHolder holder, int position) {
        GroupTicketModel groupTicketModel = ticketEventList.get(position);

        if (isScan) {
            // Only scan mode sets a color on these two views; otherwise they keep the layout's
            // color.
            holder.tvSeatType.setTextColor(Color.parseColor("#ffffff"));
            holder.tvTicketInfo.setTextColor(Color.parseColor("#ffffff"));
        }

        if (groupTicketModel.type != null) {
            holder.tvSeatType.setText(groupTicketModel.type);
        }

        // A null or empty ticket list skips the whole block, leaving llTicketInfo and tvTicketInfo
        // untouched.
        if (groupTicketModel.ticketEvents != null && !groupTicketModel.ticketEvents.isEmpty()) {
            // A rebound row drops the extra ticket views of its last bind; tvTicketInfo stays.
            holder.llTicketInfo.removeViews(1, holder.llTicketInfo.getChildCount() - 1);
            // Holds the first ticket's text, and the loop treats any ticket as first while this is
            // empty. So a first ticket with an empty detail and no reference line passes that role
            // to the next ticket.
            StringBuilder ticket_info = new StringBuilder();

            for (TicketEvent ticketEvent : groupTicketModel.ticketEvents) {
                String str_ticket_info = "";
                String reference_no = ticketEvent.referenceNumber;

                // The first ticket goes into tvTicketInfo, the rest get their own text views
                if (ticket_info.length() == 0) {
                    // In scan mode, a ticket with reference R1 shows the reference label followed
                    // by ' : R1', then a line break and the detail.
                    if (isScan && reference_no != null && !reference_no.isEmpty()) {
                        str_ticket_info += (mContext.getString(R.string.event_lbl_reference_number) + " : " + reference_no);
                        str_ticket_info += "\n";
                        str_ticket_info += ticketEvent.getDetail();
                        ticket_info.append(str_ticket_info);
                    } else {
                        str_ticket_info += ticketEvent.getDetail();
                        ticket_info.append(str_ticket_info);
                    }
                } else {
                    // Each extra ticket gets its own view, styled in code rather than inflated. It
                    // is disabled and unfocusable, so it only displays text.
                    MyTextViewCenter textView = new MyTextViewCenter(mContext);
                    LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    textView.setLayoutParams(tvParams);
                    textView.setBackground(null);
                    textView.setEnabled(false);
                    textView.setFocusable(false);
                    textView.setTypeface(ResourcesCompat.getFont(mContext, R.font.hirakakupro_w6));
                    textView.setGravity(Gravity.CENTER);
                    textView.setLetterSpacing(0);
                    textView.setLineSpacing(5F, 1.3f);
                    // A view made in code has no layout color to fall back on, so both modes set
                    // one: white for scan, black otherwise.
                    if (isScan) {
                        textView.setTextColor(Color.parseColor("#ffffff"));
                    } else {
                        textView.setTextColor(Color.parseColor("#000000"));
                    }
                    textView.setTextSize(13);
                    textView.setPadding(0, 0, 0, 0);
                    textView.setText(ticketEvent.getDetail());
                    // The plain detail set above is replaced by the reference-number version.
                    // Unlike the first ticket's text, this version is trimmed of surrounding
                    // whitespace.
                    if (isScan && reference_no != null && !reference_no.isEmpty()) {
                        str_ticket_info = mContext.getString(R.string.event_lbl_reference_number) + " : " + reference_no + "\n" + ticketEvent.getDetail();
                        str_ticket_info = str_ticket_info.trim();
                        textView.setText(str_ticket_info);
                    }
                    // Views are appended in ticket order after tvTicketInfo.
                    holder.llTicketInfo.addView(textView);
                }

            }

            // tvTicketInfo is hidden when the first-ticket text stays empty, as when every
            // ticket's detail is empty in non-scan mode.
            if (!ticket_info.toString().isEmpty()) {
                holder.tvTicketInfo.setText(ticket_info.toString());
                holder.tvTicketInfo.setVisibility(View.VISIBLE);
            } else {
                holder.tvTicketInfo.setVisibility(View.GONE);
            }
        }
    }

    @NonNull
    @Override
    public TicketEventViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ticket_event_row, viewGroup, false);
        return new TicketEventViewHolder(view);
    }

    /**
     * Holds the group label, the first-ticket text and the container that also receives the extra
     * ticket views.
     */
    public static class TicketEventViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvSeatType;
        private final TextView tvTicketInfo;
        private final LinearLayout llTicketInfo;

        public TicketEventViewHolder(View itemView) {
            super(itemView);
            this.tvSeatType = itemView.findViewById(R.id.tv_seat_type);
            this.tvTicketInfo = itemView.findViewById(R.id.tv_ticket_info);
            this.llTicketInfo = itemView.findViewById(R.id.ll_ticket_info);
        }
    }
}
