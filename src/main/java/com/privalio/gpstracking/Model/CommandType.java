/*
 * Reads a command type entry, keeping only its type string and skipping unknown fields.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CommandType {

    private String type;

    public String getType() {
        return type;
    }
}
