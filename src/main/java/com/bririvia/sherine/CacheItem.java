/*
 * A plain mutable record of one cached URI's download; empty() gives the default for a URI with no
 * entry.
 */
package com.bririvia.sherine;

/**
 * What the audio cache knows of one URI: the state of its download, whether its file is in the
 * cache directory, a number a client keeps with it and the path its download is written to.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * New items start READY, so empty() needs no further setup.
     */
    public State state = State.READY;
    /**
     * True while the downloaded file is in the cache directory.
     */
    public boolean available;
    /**
     * A number a client keeps with the item.
     */
    public int value;
    /**
     * Where the item's download is written before it is moved to the item's file.
     */
    public String tempPath = "";

    /**
     * The item of a URI the cache does not hold: READY and not available.
     */
    public static CacheItem empty() {
        // Each call returns a fresh object, so a caller may change it without affecting others.
        return new CacheItem();
    }
}
