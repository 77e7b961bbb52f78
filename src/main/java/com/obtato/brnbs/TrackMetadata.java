package com.obtato.brnbs;

/**
 * Tags read from an audio file. Each value is null when the file has none.
 */
class TrackMetadata {
    String title;
    String artist;
    String album;
    String year;
}
