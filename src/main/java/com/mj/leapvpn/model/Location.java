/*
 * Data holder for one server location, filled from JSON by Jackson through the no-argument
 * constructor and the Lombok-made setters. toString returns just the name, which is the text the
 * location list shows for each row.
 */
package com.mj.leapvpn.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class Location {
    @JsonProperty("locationId")
    private int locationId;
    @JsonProperty("locationType")
    private int locationType;
    @JsonProperty("locationName")
    private String locationName;
    @JsonProperty("locationDetails")
    private String locationDetails;
    /**
     * The list renderer reads 0 as still pinging and -1 as a timeout.
     */
    @JsonProperty("tcPing")
    private long tcPing;

    public Location(int locationId, int locationType, String locationName) {
        this.locationId = locationId;
        this.locationType = locationType;
        this.locationName = locationName;
    }

    @Override
    public String toString() {
        return locationName;
    }

    public Location() {
    }
}
