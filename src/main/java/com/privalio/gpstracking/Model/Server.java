/*
 * Reads only the server record's attributes map, skipping every other property; null when absent.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Server {

    private Map<String, Object> attributes;

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
