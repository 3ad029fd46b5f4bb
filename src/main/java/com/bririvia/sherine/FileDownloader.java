/*
 * Requests queue on IntentService's single worker thread, while onStartCommand sees each one at
 * once on the main thread. That lets a CANCEL mark its URI in cancelledUris ahead of the queue:
 * onHandleIntent then skips marked requests, and copy checks the mark between reads. A download
 * reaches TO_PATH only by renaming a complete temp file, so a failed or cancelled one never leaves
 * a partial target.
 */
package com.bririvia.sherine;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP, one request at a time, into the item's temp path (TO_PATH and
 * AudioCacheMap.TEMP_SUFFIX), then moves it to TO_PATH. It tells DOWNLOADING and PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR, as local broadcasts that carry every extra of the request.
 */
public class FileDownloader extends IntentService {
    /**
     * Action of a request that cancels downloads of its FROM_URI.
     */
    private static final String CANCEL = "com.bririvia.sherine.FileDownloader.action.CANCEL";
    private static final String FROM_URI = "com.bririvia.sherine.extra.FROM_URI";

    /**
     * URIs whose download is cancelled: added on the main thread, read by the downloads.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Set in onCreate, which runs before any request is delivered.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL would reach onHandleIntent only after the downloads queued before it, so it is
        // noted here at once. Its own turn in onHandleIntent forgets it again, so it does not
        // cancel a later download of the same URI.
        if (CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(FROM_URI);
        if (CANCEL.equals(intent.getAction())) {
            // By this turn every request queued ahead of the CANCEL has been handled, so requests
            // queued after it download normally.
            cancelledUris.remove(fromUri);
        } else if (cancelledUris.contains(fromUri)) {
            // A request queued before the CANCEL is told CANCELLED without opening any connection.
            broadcaster.sendBroadcast(result("CANCELLED", intent));
        } else {
            download(fromUri, intent);
        }
    }

    /**
     * Without OVERWRITE an existing TO_PATH is kept and told DOWNLOADED. An answer of one of the
     * UNACCEPTABLE_MIME_TYPES (such as an error page in text/html) ends in ERROR.
     */
    private void download(String fromUri, Intent intent) {
        // A request must carry TO_PATH, because File rejects a null path with a
        // NullPointerException.
        File target = new File(intent.getStringExtra("com.bririvia.sherine.extra.TO_PATH"));
        // Defaults to false, so by default an existing file is kept over a new download.
        boolean overwrite = intent.getBooleanExtra("com.bririvia.sherine.extra.OVERWRITE", false);
        if (target.exists() && !overwrite) {
            broadcaster.sendBroadcast(result("DOWNLOADED", intent));
            return;
        }
        // Told before the connection opens, so a request that cannot connect is told DOWNLOADING
        // and then ERROR.
        broadcaster.sendBroadcast(result("DOWNLOADING", intent));
        File temp = new File(target.getPath() + AudioCacheMap.TEMP_SUFFIX);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                // The header must be set before getContentType, which connects and reads the
                // response headers.
                String accept = intent.getStringExtra("com.bririvia.sherine.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                String type = connection.getContentType();
                List<String> unacceptableTypes = intent.getStringArrayListExtra(
                        "com.bririvia.sherine.extra.UNACCEPTABLE_MIME_TYPES"
                );
                // The type is compared without its parameters, as in "text/html; charset=utf-8".
                if (type != null && unacceptableTypes != null &&
                        unacceptableTypes.contains(type.split(";")[0].trim())) {
                    // Thrown inside the outer try, so it ends in the ERROR broadcast with this
                    // message, after disconnect.
                    throw new IOException(getString(R.string.unacceptable_type, type));
                }
                // A cancelled copy leaves a partial temp file, so the temp file is deleted and the
                // target is not touched.
                if (!copy(connection, temp, fromUri, intent)) {
                    temp.delete();
                    broadcaster.sendBroadcast(result("CANCELLED", intent));
                    return;
                }
            } finally {
                connection.disconnect();
            }
            // renameTo returns false rather than throwing, so a failed move is turned into an
            // IOException for the ERROR path.
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to move " + temp + " to " + target);
            }
            broadcaster.sendBroadcast(result("DOWNLOADED", intent));
        } catch (IOException ex) {
            // Every failure removes the temp file and reports ERROR with the exception's message,
            // which may be null.
            temp.delete();
            broadcaster.sendBroadcast(result("ERROR", intent).putExtra(
                    "com.bririvia.sherine.extra.ERROR_MESSAGE",
                    ex.getMessage()
            ));
        }
    }

    /**
     * Writes the answer to temp, telling PROGRESS at most twice a second. Returns false when the
     * download is cancelled on the way.
     */
    private boolean copy(HttpURLConnection connection, File temp, String fromUri, Intent intent)
            throws IOException {
        // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES may be -1.
        long total = connection.getContentLength();
        long progress = 0;
        long toldAt = 0;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                // Checked after each read and before writing, so a cancel takes effect within one
                // buffer; a read that blocks still delays it.
                if (cancelledUris.contains(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, count);
                progress += count;
                long now = SystemClock.elapsedRealtime();
                // Example: with the last report at time t, chunks arriving at t+100 and t+400 send
                // nothing, and a chunk at t+600 sends PROGRESS with all bytes so far.
                if (now - toldAt >= 500) {
                    toldAt = now;
                    broadcaster.sendBroadcast(result("PROGRESS", intent)
                            .putExtra("com.bririvia.sherine.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.bririvia.sherine.extra.TOTAL_BYTES", total));
                }
            }
        }
        return true;
    }

    /**
     * The broadcast of the given name, with the request's extras: FROM_URI, TO_PATH,
     * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT and the rest.
     */
    private Intent result(String name, Intent request) {
        // Example: the name DOWNLOADED gives the action
        // com.bririvia.sherine.FileDownloader.broadcast.DOWNLOADED. Copying the request's extras
        // lets a receiver match the broadcast to its request by FROM_URI or TO_PATH.
        return new Intent("com.bririvia.sherine.FileDownloader.broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }
}
