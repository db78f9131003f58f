package com.drabeza.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A stop of a vehicle: x is the longitude, y the latitude, the times in Unix seconds.
 */
public class Stop {

    @SerializedName("x")
    @Expose
    private double x;

    @SerializedName("y")
    @Expose
    private double y;

    /**
     * These are Unix seconds, so convert with Utils.convertToDateTime, not convertToHumanTime,
     * which takes milliseconds. A missing time reads as 0.
     */
    @SerializedName("beginTime")
    @Expose
    private long beginTime;

    @SerializedName("endTime")
    @Expose
    private long endTime;

    @SerializedName("address")
    @Expose
    private String address;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getAddress() {
        return address;
    }
}
