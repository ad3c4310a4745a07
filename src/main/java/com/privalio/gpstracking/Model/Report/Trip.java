/*
 * Holds one row of a trip report as Jackson reads it, with start and end times and addresses,
 * exposed through getters only.
 */
package com.privalio.gpstracking.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * One trip: distance in metres, duration in ms, speeds in knots.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Trip {

    private Date startTime;
    private Date endTime;
    private String startAddress;
    private String endAddress;
    /**
     * A double, unlike Stops.distance, so fractional metres are kept; 1234.5 reads as 1.2345 km.
     */
    private double distance;
    private long duration;
    /**
     * Knots: 10 knots is 18.52 km/h.
     */
    private double maxSpeed;
    private double averageSpeed;

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public double getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }
}
