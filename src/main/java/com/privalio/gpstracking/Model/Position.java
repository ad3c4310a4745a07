/*
 * Read-only holder for a position record; Jackson fills the private fields behind the getters and
 * skips unknown JSON properties, and there are no setters.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Map;

/**
 * A position fix. speed is in knots; attributes holds what the device reports (ignition, charge,
 * batteryLevel, totalDistance, hours, ...).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Position {

    private long deviceId;
    private Date fixTime;
    /**
     * Latitude and longitude default to 0.0 when absent, so such a record reads as 0, 0 rather
     * than null.
     */
    private double latitude;
    private double longitude;
    private double speed;
    private double course;
    private String address;
    /**
     * Null when the JSON has no attributes object.
     */
    private Map<String, Object> attributes;

    public long getDeviceId() {
        return deviceId;
    }

    public Date getFixTime() {
        return fixTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public double getCourse() {
        return course;
    }

    public String getAddress() {
        return address;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
