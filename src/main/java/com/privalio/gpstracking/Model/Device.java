/*
 * Holds a device record read by Jackson, with setters so list code can add values that the device
 * JSON may lack. Unknown JSON properties are skipped, and imageId is never read from or written to
 * JSON.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Map;

/**
 * A device as the server sends it. speed, fixTime and address come from the device's position and
 * imageId from the app's drawables: DevicesFragment fills them in to build its list rows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {

    private long id;
    private String name;
    private String status;
    /**
     * Jackson's default date handling accepts epoch milliseconds or ISO-8601 text here.
     */
    private Date lastUpdate;
    /**
     * Links the device to a position record and stays 0 when the JSON has none.
     */
    private long positionId;
    private String category;
    private String model;
    private String phone;
    /**
     * Null when the JSON has no attributes object, so callers check before reading keys.
     */
    private Map<String, Object> attributes;
    /**
     * Stays 0.0, like fixTime and address stay null, unless the JSON carries it or its setter is
     * called.
     */
    private double speed;
    private Date fixTime;
    private String address;
    /**
     * Excluded from JSON both ways, so it stays 0 until setImageId stores a drawable resource id.
     */
    @JsonIgnore
    private int imageId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getPositionId() {
        return positionId;
    }

    public void setPositionId(long positionId) {
        this.positionId = positionId;
    }

    public String getCategory() {
        return category;
    }

    public String getModel() {
        return model;
    }

    public String getPhone() {
        return phone;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public Date getFixTime() {
        return fixTime;
    }

    public void setFixTime(Date fixTime) {
        this.fixTime = fixTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
}
