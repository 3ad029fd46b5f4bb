/*
 * Plain holder of five tag strings; each stays null unless set.
 */
package com.bririvia.sherine;

/**
 * The tags read from a track's file.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String genre;
    String year;
}
