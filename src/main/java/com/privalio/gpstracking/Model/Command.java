package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * A command to send, serialized as {"deviceId":..,"type":..,"attributes":{..}}. Custom commands
 * carry their text in the "data" attribute.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Command {

    @JsonProperty("deviceId")
    private long deviceId;
    @JsonProperty("type")
    private String type;
    @JsonProperty("attributes")
    private Map<String, Object> attributes = new HashMap<>();

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void set(String key, Object value) {
        attributes.put(key, value);
    }
}
