package com.garvovio.asia.fullbass;

/**
 * A track's path resolved to the location that the player opens, or the error that kept it
 * from resolving (0 when there was none).
 */
public class StreamResult {
    public final String location;
    public final int error;

    StreamResult(String location, int error) {
        this.location = location;
        this.error = error;
    }
}
