/*
 * Callback that receives a track's info, or null when none could be read.
 */
package com.garvovio.asia.fullbass;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
