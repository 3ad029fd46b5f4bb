/*
 * Status codes and the listener through which a track fetch reports back. FETCH_FAILED and
 * FETCH_NOT_STARTED are the two codes the page handlers store.
 */
package com.bririvia.sherine;

/**
 * Callbacks of a track fetch.
 */
interface Callbacks {
    /**
     * Status code of a fetch that failed.
     */
    int FETCH_FAILED = -1;
    /**
     * Status code of a fetch that could not start, as when offline.
     */
    int FETCH_NOT_STARTED = -3;

    /**
     * Told when the fetched track's file is ready, or of the fetch's status.
     */
    interface ResultListener {
        void onResult(FetchResult result);

        void onStatus(String message, int code);
    }
}
