/*
 * A plain holder of one track's text fields, with no behavior.
 */
package com.garvovio.asia.fullbass;

public class AudioItem {
    public String title;
    public String path;
    public String description;
    public String type;
    public String artist;
    public String coverArtUri;
}
