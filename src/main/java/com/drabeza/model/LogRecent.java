package com.drabeza.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One point of a vehicle's recent log: x is the longitude, y the latitude, time in Unix seconds.
 */
public class LogRecent {

    @SerializedName("x")
    @Expose
    private double x;

    @SerializedName("y")
    @Expose
    private double y;

    /**
     * This is a boxed Long, so a point sent without a time stays null, and unboxing it in
     * arithmetic throws.
     */
    @SerializedName("time")
    @Expose
    private Long time;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public Long getTime() {
        return time;
    }
}
