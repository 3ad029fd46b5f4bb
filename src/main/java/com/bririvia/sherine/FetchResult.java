/*
 * Immutable value passed from a fetch to ResultListener.onResult.
 */
package com.bririvia.sherine;

/**
 * A fetched track: path is the local file that was fetched.
 */
final class FetchResult {
    final String path;

    FetchResult(String path) {
        this.path = path;
    }
}
