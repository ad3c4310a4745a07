/*
 * Holds the signed-in user's account record, read by Jackson with unknown properties skipped.
 * Every field has a getter and only password has a setter, so the other fields change only through
 * deserialization.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * The signed-in user. The server never sends the password; ChangePassword sets it before sending
 * the whole record back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    private long id;
    private String name;
    private String email;
    private String login;
    private String phone;
    private String telegram;
    private String whatsapp;
    private String photo;
    /**
     * getReadonly and getAdministrator still map to the JSON names readonly and administrator,
     * since Jackson drops the get prefix.
     */
    private boolean readonly;
    private boolean administrator;
    /**
     * latitude, longitude and zoom read 0 when the server omits them.
     */
    private double latitude;
    private double longitude;
    private int zoom;
    private boolean twelveHourFormat;
    private String coordinateFormat;
    private boolean disabled;
    /**
     * Kept as the raw JSON string, unlike the Date fields of the other models, so no date parsing
     * happens here.
     */
    private String expirationTime;
    /**
     * deviceLimit and userLimit read 0 when absent.
     */
    private int deviceLimit;
    private int userLimit;
    private boolean deviceReadonly;
    private String token;
    private boolean limitCommands;
    private String poiLayer;
    /**
     * Because password has a getter, Jackson writes it when the record is serialized, as null if
     * it was never set.
     */
    private String password;
    /**
     * Null when the JSON has no attributes object.
     */
    private Map<String, Object> attributes;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getLogin() {
        return login;
    }

    public String getPhone() {
        return phone;
    }

    public String getTelegram() {
        return telegram;
    }

    public String getWhatsapp() {
        return whatsapp;
    }

    public String getPhoto() {
        return photo;
    }

    public boolean getReadonly() {
        return readonly;
    }

    public boolean getAdministrator() {
        return administrator;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }

    public boolean getTwelveHourFormat() {
        return twelveHourFormat;
    }

    public String getCoordinateFormat() {
        return coordinateFormat;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public int getDeviceLimit() {
        return deviceLimit;
    }

    public int getUserLimit() {
        return userLimit;
    }

    public boolean isDeviceReadonly() {
        return deviceReadonly;
    }

    public String getToken() {
        return token;
    }

    public boolean isLimitCommands() {
        return limitCommands;
    }

    public String getPoiLayer() {
        return poiLayer;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
