/*
 * Gson fills every field from the JSON key of the same name. Only getters are public, so an item
 * keeps the values it was parsed with, and only VehicleStateInfo can replace the recent log.
 * VehicleFragment sorts items by time and speed, and Utils.getMarkerFromHashMap matches items by
 * id.
 */
package com.drabeza.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A vehicle as the server reports it; time and timeGPS are Unix seconds.
 */
public class VehicleItemInfo {

    /**
     * Utils.getMarkerFromHashMap compares ids with equals, so two items with equal ids count as
     * the same vehicle.
     */
    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("latitude")
    @Expose
    private double latitude;

    @SerializedName("longitude")
    @Expose
    private double longitude;

    /**
     * VehicleFragment files a vehicle with a recent report as running at 3 or more and as stopped
     * below 3.
     */
    @SerializedName("speed")
    @Expose
    private int speed;

    @SerializedName("speedLimit")
    @Expose
    private int speedLimit;

    @SerializedName("i0")
    @Expose
    private int i0;

    /**
     * VehicleFragment multiplies this by 1000 and files the vehicle as off once it is more than
     * 10800000 ms old.
     */
    @SerializedName("time")
    @Expose
    private long time;

    @SerializedName("timeGPS")
    @Expose
    private long timeGPS;

    @SerializedName("address")
    @Expose
    private String address;

    @SerializedName("totalKmToday")
    @Expose
    private float totalKmToday;

    @SerializedName("f1")
    @Expose
    private String f1;

    @SerializedName("fm1")
    @Expose
    private String fm1;

    @SerializedName("activity")
    @Expose
    private String activity;

    /**
     * The field is protected so that VehicleStateInfo can replace the list through its setter.
     * Gson leaves it null when the key is absent.
     */
    @SerializedName("logRecent")
    @Expose
    protected List<LogRecent> logRecent;

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getSpeed() {
        return speed;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public int getI0() {
        return i0;
    }

    public long getTime() {
        return time;
    }

    public long getTimeGPS() {
        return timeGPS;
    }

    public String getAddress() {
        return address;
    }

    public float getTotalKmToday() {
        return totalKmToday;
    }

    public String getF1() {
        return f1;
    }

    public String getFm1() {
        return fm1;
    }

    public String getActivity() {
        return activity;
    }

    public List<LogRecent> getLogRecent() {
        return logRecent;
    }
}
