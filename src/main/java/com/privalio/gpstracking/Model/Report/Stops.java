/*
 * Holds one row of a stops report as Jackson reads it, with getters only and unknown properties
 * skipped.
 */
package com.privalio.gpstracking.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * One stop: distance in whole metres (a decimal value is truncated), duration in ms, speeds in
 * knots.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Stops {

    private Date startTime;
    private Date endTime;
    private String address;
    /**
     * For example, a JSON distance of 152.9 reads as 152.
     */
    private long distance;
    /**
     * Divide by 60000 for minutes, so 900000 is 15 minutes.
     */
    private long duration;
    /**
     * Multiply knots by 1.852 for km/h.
     */
    private double maxSpeed;
    private double averageSpeed;

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getAddress() {
        return address;
    }

    public long getDistance() {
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
