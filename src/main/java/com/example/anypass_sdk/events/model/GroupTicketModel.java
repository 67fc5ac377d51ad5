/*
 * Pairs a type label with a list of TicketEvent entries under the JSON keys type and ticketEvents.
 * The constructor stores the given list by reference, without copying it.
 */
package com.example.anypass_sdk.events.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

@Keep
public class GroupTicketModel {
    @SerializedName("type")
    public String type;

    @SerializedName("ticketEvents")
    public ArrayList<TicketEvent> ticketEvents;

    public GroupTicketModel(String type, ArrayList<TicketEvent> ticketEvents) {
        this.ticketEvents = ticketEvents;
        this.type = type;
    }

}
