/*
 * Carries the displayed user id and name from the sync response's user_data object, read by Gson
 * into public fields. Either field stays null when its key is missing from the JSON.
 */
package com.example.anypass_sdk.events.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Keep
public class UserData implements Serializable {
    @SerializedName("disp_user_id")
    public String dispUserId;
    @SerializedName("disp_user_name")
    public String dispUserName;

    public UserData() {
    }

    public UserData(String dispUserId, String dispUserName) {
        this.dispUserId = dispUserId;
        this.dispUserName = dispUserName;
    }

    public String getDispUserId() {
        return dispUserId;
    }

    public String getDispUserName() {
        return dispUserName;
    }

    public void setDispUserId(String dispUserId) {
        this.dispUserId = dispUserId;
    }

    public void setDispUserName(String dispUserName) {
        this.dispUserName = dispUserName;
    }

    /**
     * Wraps both values in quotes, so an id of "A1" with a null name prints as
     * UserData{dispUserId='A1', dispUserName='null'}.
     */
    @Override
    public String toString() {
        return "UserData{" +
                "dispUserId='" + dispUserId + '\'' +
                ", dispUserName='" + dispUserName + '\'' +
                '}';
    }
}
