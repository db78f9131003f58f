/*
 * Gson fills each of the four fields from the JSON key of the same name. The class has getters and
 * no setters, so a point keeps the values it was parsed with.
 */
package com.drabeza.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One point of a vehicle's track; time in Unix seconds.
 */
public class Track {

    @SerializedName("latitude")
    @Expose
    private double latitude;

    @SerializedName("longitude")
    @Expose
    private double longitude;

    @SerializedName("time")
    @Expose
    private long time;

    /**
     * Gson reads this key as an int, so a fractional JSON value such as 12.5 makes parsing fail.
     */
    @SerializedName("speed")
    @Expose
    private int speed;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTime() {
        return time;
    }

    public int getSpeed() {
        return speed;
    }
}
