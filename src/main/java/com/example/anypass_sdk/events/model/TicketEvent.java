/*
 * Describes one ticket inside an EventSeat: its display order, id, type and the parts of its seat
 * location, read from JSON by Gson. getDetail builds one slash-separated location label from the
 * location parts, skipping blank values and literal null strings. The remaining members are plain
 * accessors. The constructor leaves referenceNumber null, so it is set only by Gson or by direct
 * field access.
 */
package com.example.anypass_sdk.events.model;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Keep
public class TicketEvent implements Serializable {
    /**
     * Primitive int, so a missing key leaves it at 0; no code in this class sorts by it.
     */
    @SerializedName("ticket_display_order")
    public int ticketDisplayOrder;
    @SerializedName("ticket_id")
    public int ticketId;

    @SerializedName("ticket_type")
    public String ticketType;

    /**
     * Gson needs this no-arg constructor to create instances before it fills the fields.
     */
    public TicketEvent() {
    }

    @SerializedName("seat_type")
    public String seatType;

    @SerializedName("doorway")
    public String doorway;

    @SerializedName("area")
    public String area;

    @SerializedName("hallway")
    public String hallway;

    @SerializedName("floor")
    public String floor;

    @SerializedName("column")
    public String column;

    @SerializedName("number")
    public String number;

    @SerializedName("reference_number")
    public String referenceNumber;




    /**
     * Sets every field except referenceNumber, which stays null.
     */
    public TicketEvent(int ticketDisplayOrder, int ticketId, String ticketType , String seatType, String doorway, String area, String hallway, String floor, String column, String number) {
        this.ticketDisplayOrder = ticketDisplayOrder;
        this.ticketId = ticketId;
        this.ticketType = ticketType;
        this.seatType = seatType;
        this.doorway = doorway;
        this.area = area;
        this.hallway = hallway;
        this.floor = floor;
        this.column = column;
        this.number = number;

    }

    public String getArea() {
        return area;
    }

    public String getColumn() {
        return column;
    }

    /**
     * Joins doorway, area, hallway, floor, column and number in that fixed order, and never
     * seatType, ticketType or referenceNumber. For example, doorway "Gate A", area null, hallway
     * "NULL", floor "2F", column "" and number "12" give "Gate A/2F/12".
     */
    public String getDetail() {
        List<String> details = new ArrayList<>();
        // Each part is skipped when it is null, empty, or exactly the text "null" or "NULL".
        // Values such as "Null" or whitespace-only strings are kept.
        if (doorway != null && !doorway.equals("null") && !doorway.equals("NULL") && !doorway.isEmpty()) {
            details.add(doorway);
        }
        if (area != null && !area.equals("null") && !area.equals("NULL") && !area.isEmpty()) {
            details.add(area);
        }
        if (hallway != null && !hallway.equals("null") && !hallway.equals("NULL") && !hallway.isEmpty()) {
            details.add(hallway);
        }
        if (floor != null && !floor.equals("null") && !floor.equals("NULL") && !floor.isEmpty()) {
            details.add(floor);
        }
        if (column != null && !column.equals("null") && !column.equals("NULL") && !column.isEmpty()) {
            details.add(column);
        }
        if (number != null && !number.equals("null") && !number.equals("NULL") && !number.isEmpty()) {
            details.add(number);
        }
        // When every part is skipped, the list is empty and the result is an empty string.
        return TextUtils.join("/", details);
    }


    public String getDoorway() {
        return doorway;
    }

    public String getFloor() {
        return floor;
    }

    public String getHallway() {
        return hallway;
    }

    public String getNumber() {
        return number;
    }

    public String getSeatType() {
        return seatType;
    }

    public int getTicketDisplayOrder() {
        return ticketDisplayOrder;
    }

    public int getTicketId() {
        return ticketId;
    }

    public String getTicketType() {
        return ticketType;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public void setDoorway(String doorway) {
        this.doorway = doorway;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public void setHallway(String hallway) {
        this.hallway = hallway;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSeatType(String seatType) {
        this.seatType = seatType;
    }

    public void setTicketDisplayOrder(int ticketDisplayOrder) {
        this.ticketDisplayOrder = ticketDisplayOrder;
    }

    public void setTicketId(int ticketId) {
        this.ticketId = ticketId;
    }

    public void setTicketType(String ticketType) {
        this.ticketType = ticketType;
    }
}
