package com.drabeza.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one vehicle's detail data. Every field is a String or a boxed number, so a key
 * missing from the JSON leaves the field null. Unboxing a getter's result into int, long or float
 * then throws NullPointerException.
 */
public class VehicleDetailInfo {


    @SerializedName("licenseKey")

    @Expose

    private String licenseKey;
    @SerializedName("id")

    @Expose

    private String id;
    @SerializedName("transportType")

    @Expose

    private String transportType;
    @SerializedName("driverName")

    @Expose

    private String driverName;
    @SerializedName("driverPhone")

    @Expose

    private String driverPhone;
    @SerializedName("seatsOrWeight")

    @Expose

    private Integer seatsOrWeight;
    /**
     * dateStart and dateEnd are kept as Long; nothing here fixes their unit or time zone.
     */
    @SerializedName("dateStart")

    @Expose

    private Long dateStart;
    @SerializedName("dateEnd")

    @Expose

    private Long dateEnd;
    @SerializedName("totalTimeToday")

    @Expose

    private Integer totalTimeToday;
    /**
     * The key is "totalkmToday" with a lowercase k. A different spelling would leave the field
     * null without any error.
     */
    @SerializedName("totalkmToday")

    @Expose

    private Float totalkmToday;
    @SerializedName("tripDuration")

    @Expose

    private Integer tripDuration;
    @SerializedName("stopCount")

    @Expose

    private Integer stopCount;
    @SerializedName("totalStopDuration")

    @Expose

    private Integer totalStopDuration;
    @SerializedName("overSpeedCount")

    @Expose

    private Integer overSpeedCount;
    @SerializedName("overtime4hCount")

    @Expose

    private Integer overtime4hCount;
    @SerializedName("speedLimit")

    @Expose

    private Integer speedLimit;
    /**
     * The key is "rateGPS" with GPS in capitals. A differently cased key would leave the field
     * null without any error.
     */
    @SerializedName("rateGPS")

    @Expose

    private Float rateGPS;

    /**
     * @return The licenseKey
     */
    public String getLicenseKey() {
        // Getters return the stored value as is, which may be null.
        return licenseKey;
    }

    /**
     * @param licenseKey The licenseKey
     */
    public void setLicenseKey(String licenseKey) {
        // Setters accept null and store it unchanged.
        this.licenseKey = licenseKey;
    }

    /**
     * @return The id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id The id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return The transportType
     */
    public String getTransportType() {
        return transportType;
    }

    /**
     * @param transportType The transportType
     */
    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }

    /**
     * @return The driverName
     */
    public String getDriverName() {
        return driverName;
    }

    /**
     * @param driverName The driverName
     */
    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    /**
     * @return The driverPhone
     */
    public String getDriverPhone() {
        return driverPhone;
    }

    /**
     * @param driverPhone The driverPhone
     */
    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    /**
     * @return The seatsOrWeight
     */
    public Integer getSeatsOrWeight() {
        return seatsOrWeight;
    }

    /**
     * @param seatsOrWeight The seatsOrWeight
     */
    public void setSeatsOrWeight(Integer seatsOrWeight) {
        this.seatsOrWeight = seatsOrWeight;
    }

    /**
     * @return The dateStart
     */
    public Long getDateStart() {
        return dateStart;
    }

    /**
     * @param dateStart The dateStart
     */
    public void setDateStart(Long dateStart) {
        this.dateStart = dateStart;
    }

    /**
     * @return The dateEnd
     */
    public Long getDateEnd() {
        return dateEnd;
    }

    /**
     * @param dateEnd The dateEnd
     */
    public void setDateEnd(Long dateEnd) {
        this.dateEnd = dateEnd;
    }

    /**
     * @return The totalTimeToday
     */
    public Integer getTotalTimeToday() {
        return totalTimeToday;
    }

    /**
     * @param totalTimeToday The totalTimeToday
     */
    public void setTotalTimeToday(Integer totalTimeToday) {
        this.totalTimeToday = totalTimeToday;
    }

    /**
     * @return The totalkmToday
     */
    public Float getTotalkmToday() {
        return totalkmToday;
    }

    /**
     * @param totalkmToday The totalkmToday
     */
    public void setTotalkmToday(Float totalkmToday) {
        this.totalkmToday = totalkmToday;
    }

    /**
     * @return The tripDuration
     */
    public Integer getTripDuration() {
        return tripDuration;
    }

    /**
     * @param tripDuration The tripDuration
     */
    public void setTripDuration(Integer tripDuration) {
        this.tripDuration = tripDuration;
    }

    /**
     * @return The stopCount
     */
    public Integer getStopCount() {
        return stopCount;
    }

    /**
     * @param stopCount The stopCount
     */
    public void setStopCount(Integer stopCount) {
        this.stopCount = stopCount;
    }

    /**
     * @return The totalStopDuration
     */
    public Integer getTotalStopDuration() {
        return totalStopDuration;
    }

    /**
     * @param totalStopDuration The totalStopDuration
     */
    public void setTotalStopDuration(Integer totalStopDuration) {
        this.totalStopDuration = totalStopDuration;
    }

    /**
     * @return The overSpeedCount
     */
    public Integer getOverSpeedCount() {
        return overSpeedCount;
    }

    /**
     * @param overSpeedCount The overSpeedCount
     */
    public void setOverSpeedCount(Integer overSpeedCount) {
        this.overSpeedCount = overSpeedCount;
    }

    /**
     * @return The overtime4hCount
     */
    public Integer getOvertime4hCount() {
        return overtime4hCount;
    }

    /**
     * @param overtime4hCount The overtime4hCount
     */
    public void setOvertime4hCount(Integer overtime4hCount) {
        this.overtime4hCount = overtime4hCount;
    }

    /**
     * @return The speedLimit
     */
    public Integer getSpeedLimit() {
        return speedLimit;
    }

    /**
     * @param speedLimit The speedLimit
     */
    public void setSpeedLimit(Integer speedLimit) {
        this.speedLimit = speedLimit;
    }

    /**
     * @return The rateGPS
     */
    public Float getRateGPS() {
        return rateGPS;
    }

    /**
     * @param rateGPS The rateGPS
     */
    public void setRateGPS(Float rateGPS) {
        this.rateGPS = rateGPS;
    }
}
