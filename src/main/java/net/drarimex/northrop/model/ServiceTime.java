package net.drarimex.northrop.model;

/**
 * A location's UTC offset, parsed by Gson from GetServiceTimes. The location comes URL-encoded.
 * Field names are the JSON names.
 */
public class ServiceTime {

    private int offsetHours;
    private int offsetMinutes;
    private String location;

    public ServiceTime(int offsetHours, int offsetMinutes, String location) {
        this.offsetHours = offsetHours;
        this.offsetMinutes = offsetMinutes;
        this.location = location;
    }

    public int getOffsetHours() {
        return offsetHours;
    }

    public int getOffsetMinutes() {
        return offsetMinutes;
    }

    public String getLocation() {
        return location;
    }
}
