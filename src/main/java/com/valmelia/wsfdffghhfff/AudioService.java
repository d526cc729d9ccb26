package com.valmelia.wsfdffghhfff;

/**
 * Placeholder until the playback part lands the service: only the playback state that a
 * playlist keeps.
 */
public class AudioService {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }
}
