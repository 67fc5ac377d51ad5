/*
 * Top-level result of an event sync: the user identity, the list of events with their tickets, the
 * retrieval timestamp, the translation language and the self-scan modal text, each bound to a JSON
 * key. Gson builds it through the no-arg constructor and fills the public fields. Nested UserData,
 * EventSeat and SelfScan objects are built the same way.
 */
package com.example.anypass_sdk.events.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Keep
public class SyncEventModel implements Serializable {
    @SerializedName("user_data")
    public UserData userData;

    @SerializedName("events")
    public List<EventSeat> events;

    /**
     * Kept as the raw string from the response, with no date parsing.
     */
    @SerializedName("retrieved_at")
    public String retrievedAt;

    @SerializedName("translation_language")
    public String translationLanguage;

    @SerializedName("self_scan")
    public SelfScan selfScan;

    public SyncEventModel() {
    }

    /**
     * Leaves selfScan null. It accepts an ArrayList but stores it in the List-typed field by
     * reference.
     */
    public SyncEventModel(ArrayList<EventSeat> events, String retrievedAt, UserData userData, String translationLanguage) {
        this.events = events;
        this.retrievedAt = retrievedAt;
        this.userData = userData;
        this.translationLanguage = translationLanguage;
    }

    public List<EventSeat> getEvents() {
        return events;
    }

    public String getRetrievedAt() {
        return retrievedAt;
    }

    public String getTranslationLanguage() {
        return translationLanguage;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setEvents(List<EventSeat> events) {
        this.events = events;
    }

    public void setRetrievedAt(String retrievedAt) {
        this.retrievedAt = retrievedAt;
    }

    public void setTranslationLanguage(String translationLanguage) {
        this.translationLanguage = translationLanguage;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    /**
     * Prints userData, events, retrievedAt and translationLanguage but leaves out selfScan.
     */
    @Override
    public String toString() {
        return "SyncEventModel{" +
                "userData=" + userData +
                ", events=" + events +
                ", retrievedAt='" + retrievedAt + '\'' +
                ", translationLanguage='" + translationLanguage + '\'' +
                '}';
    }
}
