package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A WebSocket message. Either list may be missing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Update {

    public List<Device> devices;
    public List<Position> positions;
}
