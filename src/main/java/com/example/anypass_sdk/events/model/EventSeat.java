/*
 * Holds one event and its seat tickets as Gson reads them from JSON, with each field bound to a
 * snake_case key by @SerializedName. Dates, times and the seat-info publish window stay as raw
 * strings, with no parsing or checking, so callers must interpret their format. The tickets list
 * nests TicketEvent entries, and SyncEventModel carries a list of these records. Serializable lets
 * instances pass through Java serialization along with their nested tickets.
 */
package com.example.anypass_sdk.events.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@Keep
public class EventSeat implements Serializable {
    /**
     * A missing event_id key leaves eventId at 0, because the field is a primitive int and Gson
     * writes only the keys that are present.
     */
    @SerializedName("event_id")
    public int eventId;
    @SerializedName("tour_name")
    public String tourName;
    @SerializedName("event_name")
    public String eventName;
    @SerializedName("event_start_date")
    public String eventStartDate;
    @SerializedName("event_start_time")
    public String eventStartTime;
    @SerializedName("doors_open_time")
    public String doorsOpenTime;
    @SerializedName("artist_name")
    public String artistName;
    @SerializedName("venue_name")
    public String venueName;
    /**
     * Extra text tied to the seat-info publish window; the window bounds below are kept as strings
     * and are never compared with the clock here.
     */
    @SerializedName("seat_info_publish_additional_text")
    public String seatInfoPublishAdditionalText;
    @SerializedName("seat_info_publish_start")
    public String seatInfoPublishStart;
    @SerializedName("seat_info_publish_end")
    public String seatInfoPublishEnd;
    /**
     * Null when the JSON has no tickets key or gives it as null, so callers of getTickets must
     * check before iterating.
     */
    @SerializedName("tickets")
    public List<TicketEvent> tickets;

    /**
     * Gson creates instances through this no-arg constructor and then fills the public fields by
     * reflection.
     */
    public EventSeat() {
    }

    /**
     * Arguments follow the field declaration order. The list is assigned by reference, so later
     * changes to the caller's list show through getTickets.
     */
    public EventSeat(int eventId, String tourName, String eventName, String eventStartDate, String eventStartTime, String doorsOpenTime, String artistName, String venueName, String seatInfoPublishAdditionalText, String seatInfoPublishStart, String seatInfoPublishEnd, List<TicketEvent> tickets) {
        this.eventId = eventId;
        this.tourName = tourName;
        this.eventName = eventName;
        this.eventStartDate = eventStartDate;
        this.eventStartTime = eventStartTime;
        this.doorsOpenTime = doorsOpenTime;
        this.artistName = artistName;
        this.venueName = venueName;
        this.seatInfoPublishAdditionalText = seatInfoPublishAdditionalText;
        this.seatInfoPublishStart = seatInfoPublishStart;
        this.seatInfoPublishEnd = seatInfoPublishEnd;
        this.tickets = tickets;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getDoorsOpenTime() {
        return doorsOpenTime;
    }

    public int getEventId() {
        return eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventStartDate() {
        return eventStartDate;
    }

    public String getEventStartTime() {
        return eventStartTime;
    }

    public String getSeatInfoPublishAdditionalText() {
        return seatInfoPublishAdditionalText;
    }

    public String getSeatInfoPublishEnd() {
        return seatInfoPublishEnd;
    }

    public String getSeatInfoPublishStart() {
        return seatInfoPublishStart;
    }

    public List<TicketEvent> getTickets() {
        return tickets;
    }

    public String getTourName() {
        return tourName;
    }

    public String getVenueName() {
        return venueName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setDoorsOpenTime(String doorsOpenTime) {
        this.doorsOpenTime = doorsOpenTime;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventStartDate(String eventStartDate) {
        this.eventStartDate = eventStartDate;
    }

    public void setEventStartTime(String eventStartTime) {
        this.eventStartTime = eventStartTime;
    }

    public void setSeatInfoPublishAdditionalText(String seatInfoPublishAdditionalText) {
        this.seatInfoPublishAdditionalText = seatInfoPublishAdditionalText;
    }

    public void setSeatInfoPublishEnd(String seatInfoPublishEnd) {
        this.seatInfoPublishEnd = seatInfoPublishEnd;
    }

    public void setSeatInfoPublishStart(String seatInfoPublishStart) {
        this.seatInfoPublishStart = seatInfoPublishStart;
    }

    public void setTickets(List<TicketEvent> tickets) {
        this.tickets = tickets;
    }

    public void setTourName(String tourName) {
        this.tourName = tourName;
    }

    public void setVenueName(String venueName) {
        this.venueName = venueName;
    }

    /**
     * Quotes every string field, so a null field prints as 'null'. For example, eventId 5 with a
     * null tourName starts "EventSeat{eventId=5, tourName='null'". The tickets part uses
     * List.toString, which calls each TicketEvent's own toString.
     */
    @Override
    public String toString() {
        return "EventSeat{" +
                "eventId=" + eventId +
                ", tourName='" + tourName + '\'' +
                ", eventName='" + eventName + '\'' +
                ", eventStartDate='" + eventStartDate + '\'' +
                ", eventStartTime='" + eventStartTime + '\'' +
                ", doorsOpenTime='" + doorsOpenTime + '\'' +
                ", artistName='" + artistName + '\'' +
                ", venueName='" + venueName + '\'' +
                ", seatInfoPublishAdditionalText='" + seatInfoPublishAdditionalText + '\'' +
                ", seatInfoPublishStart='" + seatInfoPublishStart + '\'' +
                ", seatInfoPublishEnd='" + seatInfoPublishEnd + '\'' +
                ", tickets=" + tickets +
                '}';
    }
}
