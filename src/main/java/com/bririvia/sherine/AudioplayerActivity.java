/*
 * Drives the page through local broadcasts: onCreate registers one receiver, binds the audio cache
 * and asks PlaylistManager to load the playlist, and the replies either fill the grid or start
 * expanding the built-in playlist. A tap puts a listener in fetches under the track's URI and asks
 * the cache to download; a DOWNLOADED, ALREADY_IN_CACHE or ERROR status broadcast for that URI
 * takes the listener out and tells it once. A long tap reads the cached file's tags off the UI
 * thread. The create factory methods are the points where a subclass supplies its own handlers.
 */
package com.bririvia.sherine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player page. It loads the album's playlist through PlaylistManager, or expands and saves
 * the starting playlist when there is none, and lists its tracks in a grid. A tap fetches the
 * track through AudioCacheService and plays it through AudioService; a long tap shows the track's
 * tags in dialog 2, with dialog 3 while they are read.
 */
public class AudioplayerActivity extends Activity {
    /**
     * Setting that names the audio host that the playlist's track files are fetched from.
     */
    static final String AUDIO_HOST = "audio_host";
    /**
     * Prefix of PlaylistManager's extra keys; expandStartingPlaylist appends each key's name to
     * it.
     */
    private static final String PLAYLIST_EXTRA = "com.bririvia.sherine.PlaylistManager.extra.";
    private static final String AUDIO_CACHE_BROADCAST = "com.bririvia.sherine.AudioCache.broadcast.";
    /**
     * Replies from PlaylistManager are this prefix with a suffix such as PLAYLIST_LOADED appended.
     */
    private static final String PLAYLIST_BROADCAST = PlaylistManager.getActionPrefix() + "broadcast.";

    /**
     * The info fields feed updateTrackInfo and are emptied by resetTrackInfo; AudioPlayer keeps
     * its own track fields instead.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoPath = "";
    boolean showingTrackInfo;
    /**
     * The source of the last fetch that failed.
     */
    String failedSource;
    /**
     * Dialog 2's text.
     */
    String trackInfoText = "";
    RecyclerView trackList;
    /**
     * Null until the service connects and again after it disconnects; playTrack and showTrackInfo
     * treat null as no cache.
     */
    AudioCacheController audioCache;

    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * The listeners of the fetches in flight, by the track's URI.
     */
    private final Map<String, Callbacks.ResultListener> fetches =
            new HashMap<String, Callbacks.ResultListener>();
    private LocalBroadcastManager broadcaster;

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to LocalBinder, so the service has to run in this process;
            // setCurrentFile then tells it which cache file this page uses.
            audioCache = ((LocalBinder<AudioCacheService>) binder).getService();
            audioCache.setCurrentFile(getString(R.string.audio_cache_file));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PLAYLIST_BROADCAST + "PLAYLIST_LOADED").equals(action)
                    || (PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                // Loading and expanding both end in showing PlaylistManager's current playlist,
                // which may be null.
                showTracks(PlaylistManager.getCurrentPlaylist());
            } else if ((PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                // With no saved playlist the built-in one is expanded, and its PLAYLIST_EXPANDED
                // reply then shows it.
                expandStartingPlaylist();
            } else if ((AUDIO_CACHE_BROADCAST + "DOWNLOADED").equals(action)
                    || (AUDIO_CACHE_BROADCAST + "ALREADY_IN_CACHE").equals(action)) {
                // remove makes each listener fire once; a reply for a URI this page is not waiting
                // on finds nothing and is ignored.
                Callbacks.ResultListener listener =
                        fetches.remove(intent.getStringExtra("com.bririvia.sherine.extra.FROM_URI"));
                if (listener != null) {
                    listener.onResult(
                            new FetchResult(intent.getStringExtra("com.bririvia.sherine.extra.TO_PATH")));
                }
            } else if ((AUDIO_CACHE_BROADCAST + "STATUS_CHANGE").equals(action)
                    && CacheItem.State.ERROR.name().equals(
                            intent.getStringExtra("com.bririvia.sherine.extra.STATUS"))) {
                // Only an ERROR status ends a fetch, and the URI becomes the failure message given
                // to the listener.
                String uri = intent.getStringExtra("com.bririvia.sherine.extra.FILE");
                Callbacks.ResultListener listener = fetches.remove(uri);
                if (listener != null) {
                    listener.onStatus(uri, Callbacks.FETCH_FAILED);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made in code: a RecyclerView inflated from a layout would need the support library's
        // own resources.
        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        trackList.setAdapter(new TrackAdapter());
        setContentView(trackList);

        // The receiver is registered before the bind and the load request, so their first replies
        // are not missed.
        broadcaster = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_LOADED");
        filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED");
        filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED");
        filter.addAction(AUDIO_CACHE_BROADCAST + "DOWNLOADED");
        filter.addAction(AUDIO_CACHE_BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(AUDIO_CACHE_BROADCAST + "STATUS_CHANGE");
        // Every reply carries CATEGORY_DEFAULT, and a filter matches only if it holds every
        // category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(receiver, filter);

        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection,
                Context.BIND_AUTO_CREATE);
        // PlaylistManager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        startService(PlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the bind made in onCreate.
        broadcaster.unregisterReceiver(receiver);
        unbindService(audioCacheConnection);
        super.onDestroy();
    }

    /**
     * Sets the starting playlist and has PlaylistManager expand it with the tracks of the
     * playlist's arrays and save it.
     */
    private void expandStartingPlaylist() {
        Playlist playlist = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name));
        playlist.title = getString(R.string.playlist_title);
        playlist.author = getString(R.string.playlist_author);
        playlist.description = getString(R.string.playlist_description);
        playlist.artwork = getString(R.string.playlist_artwork);
        // Set as current before the expand request, since the reply handler shows whatever
        // playlist is current.
        PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        // Saving to the same file that onCreate loads lets a later start find the playlist and
        // skip expanding.
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", getString(R.string.playlist_file));
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        // The grid holds its own list of the tracks, so a later change to the playlist shows only
        // after the next reply.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        trackList.getAdapter().notifyDataSetChanged();
    }

    /**
     * The track's URL: its path on the audio host that the setting names.
     */
    private String trackUri(AudioItem item) {
        // Host and path are joined as they are, with no separator added: host H/ and path x.mp3
        // give H/x.mp3.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString(AUDIO_HOST, getString(R.string.audio_host)) + item.path;
    }

    /**
     * Fetches the track through the audio cache, a download or the cached copy, and plays it.
     */
    final void playTrack(AudioItem item) {
        Callbacks.ResultListener listener = createTrackLoadListener(item);
        String uri = trackUri(item);
        // Registered before the download so the reply can find it; a second tap on the same track
        // before the reply replaces the first listener, which is then never told.
        fetches.put(uri, listener);
        // A false download or a missing cache removes the listener again and reports
        // FETCH_NOT_STARTED with the URI at once.
        if (audioCache == null || !audioCache.download(uri)) {
            fetches.remove(uri);
            listener.onStatus(uri, Callbacks.FETCH_NOT_STARTED);
        }
    }

    /**
     * Plays the fetched file.
     */
    final void handleTrackLoaded(AudioItem item, FetchResult result) {
        // The page title becomes the track's title before AudioService is asked to play
        // result.path.
        setTitle(item.title);
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_PATH, result.path));
    }

    /**
     * Reads the tags of a cached track on a worker thread while dialog 3 shows; a track that is
     * not cached gets the item-only fallback.
     */
    final void showTrackInfo(AudioItem item) {
        String uri = trackUri(item);
        // An uncached track never opens dialog 3; the fallback shows dialog 2 from the playlist
        // item right away.
        if (audioCache == null || !audioCache.isDownloaded(uri)) {
            createTrackInfoFallback(item).run();
            return;
        }
        showDialog(3);
        // The path and the callbacks are made on the UI thread before the worker starts, so the
        // worker reads no page state.
        final String path = audioCache.getFilePath(uri);
        final TrackInfoListener listener = createTrackInfoListener(item);
        final Runnable errorTask = createTrackInfoErrorTask();
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // setDataSource throws IllegalArgumentException, a RuntimeException, when the
                    // file cannot be opened, and that sends the error task.
                    retriever.setDataSource(path);
                    final TrackInfo trackInfo = new TrackInfo();
                    trackInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    trackInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    // The listener changes dialogs, so it is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(trackInfo);
                        }
                    });
                } catch (RuntimeException e) {
                    runOnUiThread(errorTask);
                } finally {
                    try {
                        // The retriever is freed whether or not reading succeeded.
                        retriever.release();
                    } catch (IOException e) {
                        // Nothing more to free.
                    }
                }
            }
        }).start();
    }

    /**
     * AudioPlayer overrides these factories to give its own handlers; TrackLoadHandler and the
     * others here are the defaults.
     */
    Callbacks.ResultListener createTrackLoadListener(AudioItem item) {
        return new TrackLoadHandler(this, item);
    }

    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    Runnable createTrackInfoFallback(AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    Runnable createTrackInfoErrorTask() {
        return new TrackInfoErrorTask(this);
    }

    /**
     * Clears the track info of the last track.
     */
    void resetTrackInfo() {
        infoTitle = infoArtist = infoAlbum = infoYear = infoComment = infoPath = "";
        trackInfoText = "";
        showingTrackInfo = false;
    }

    /**
     * Makes dialog 2's text from the info fields.
     */
    void updateTrackInfo() {
        trackInfoText = trackInfoLine(R.string.track_title, infoTitle)
                + trackInfoLine(R.string.track_artist, infoArtist)
                + trackInfoLine(R.string.track_album, infoAlbum)
                + trackInfoLine(R.string.track_year, infoYear)
                + trackInfoLine(R.string.track_comment, infoComment)
                + trackInfoLine(R.string.track_path, infoPath);
    }

    /**
     * One line of dialog 2: the label with the value, or nothing when there is no value.
     */
    final String trackInfoLine(int label, String value) {
        // For a value Rock the line is the label string formatted with Rock plus a newline; a null
        // or empty value adds nothing, so missing tags leave no blank lines.
        return value == null || value.length() == 0 ? "" : getString(label, value) + "\n";
    }

    /**
     * Drops dialog 2, so that it is made again with the current text when it is next shown.
     */
    void refreshTrackInfoDialog() {
        // Activity keeps a managed dialog once made, and onCreateDialog reads trackInfoText only
        // when it makes one, so removing it is what lets new text appear.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // trim drops the newline after the last line; with no lines at all the message is
            // empty.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText.trim())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            // Shown by showTrackInfo while the tags are read and removed by whichever handler runs
            // next.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * A text view for each track, with its title.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Padding is in pixels.
            view.setPadding(16, 32, 16, 32);
            // ViewHolder is abstract, so an empty anonymous subclass is made.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            TextView view = (TextView) holder.itemView;
            view.setText(item.title);
            // Listeners are set on every bind because recycled views are reused for other
            // positions, and each captures its own item.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playTrack(item);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showTrackInfo(item);
                    // Returning true consumes the long tap, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
