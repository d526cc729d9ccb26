package com.valmelia.wsfdffghhfff;

/**
 * The tags read from an audio file. A tag the file does not hold is "", so the dialog hides its
 * section.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    String genre;
}
