/*
 * Tests PlaylistManager's load, expand, save and cancel actions by handing each intent straight to
 * a new service instance and recording every local broadcast it sends. Tests read results from the
 * last broadcast's action and extras and from PlaylistManager's static current playlist and
 * status, which carry over from one call to the next. That shared state is why expandAndSave first
 * sets a seed playlist, and why a test clears it to force a load from file.
 */
package com.bririvia.sherine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra prefix differs from the cache service's "com.bririvia.sherine.extra.", so extras
     * must be built with this one.
     */
    private static final String EXTRA = "com.bririvia.sherine.PlaylistManager.extra.";
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Whole intents are kept, so tests can read any extra of the last one.
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Hands the intent to a new service as the host and its worker thread would. */
    private PlaylistManager start(Intent intent) {
        ServiceController<PlaylistManager> controller =
                Robolectric.buildService(PlaylistManager.class, intent).create();
        // Calling onHandleIntent directly runs the work on the test thread, not the
        // IntentService's worker; the local broadcasts it sends are delivered only when the main
        // looper is idled next.
        controller.get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private Intent action(String name) {
        return new Intent(PlaylistManager.getActionPrefix() + "action." + name, null, app,
                PlaylistManager.class);
    }

    private String last(String extra) {
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + extra);
    }

    private String lastAction() {
        // Strips the prefix, so ".../broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
        return broadcasts.get(broadcasts.size() - 1).getAction()
                .substring((PlaylistManager.getActionPrefix() + "broadcast.").length());
    }

    private void expandAndSave(String filename) {
        Playlist start = new Playlist("album", "name");
        start.title = "Title";
        // Expanding needs a current playlist; its first argument is what later comes back as
        // PLAYLIST_ID and its second as name.
        PlaylistManager.setCurrentPlaylist(start);
        // SAVE_AFTER_EXPANDING chains a save onto the expand, which is why one call gives two
        // broadcasts, EXPANDED then SAVED.
        start(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandsFromArraysSavesAndLoadsTheFileAgain() {
        expandAndSave("playlist.json");
        assertEquals(2, broadcasts.size());
        assertEquals(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
                broadcasts.get(0).getAction());
        assertEquals("PLAYLIST_SAVED", lastAction());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(app));
        // The manager also hands the playlist to AudioService's static field.
        assertEquals(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        // Cleared so the playlist checked next can only have come from the file.
        PlaylistManager.setCurrentPlaylist(null);
        start(PlaylistManager.createLoadIntent(app, "playlist.json"));
        assertEquals("PLAYLIST_LOADED", lastAction());
        assertEquals("album", last("PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("name", loaded.name);
        assertEquals("Title", loaded.title);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        assertEquals(titles.length, loaded.tracks.size());
        assertEquals(titles[1], loaded.tracks.get(1).title);
        assertEquals(files[1], loaded.tracks.get(1).path);
        assertEquals(loaded, AudioService.playlist);
    }

    @Test
    public void aFileThatIsMissingStaleOrNoPlaylistIsNotLoaded() throws Exception {
        start(PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("NOT_FOUND", last("STATUS"));

        expandAndSave("old.json");
        // Dated 25 hours back, one hour past the default maximum age, so the load reports STALE.
        app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 25 * 3600000L);
        Playlist current = PlaylistManager.getCurrentPlaylist();
        // Without a max age extra the default of 24 hours applies.
        start(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("STALE", last("STATUS"));
        // A stale file leaves the playlist already in memory in place.
        assertEquals(current, PlaylistManager.getCurrentPlaylist());

        // "{}" is valid JSON but not a playlist, so parsing fails with ERROR_LOADING instead of
        // NOT_FOUND.
        app.openFileOutput("bad.json", Context.MODE_PRIVATE).write("{}".getBytes("UTF-8"));
        start(PlaylistManager.createLoadIntent(app, "bad.json"));
        assertEquals("ERROR_LOADING", last("STATUS"));
    }

    @Test
    public void savingWithoutAPlaylistOrExpandingWithoutOneIsAnError() {
        PlaylistManager.setCurrentPlaylist(null);
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "playlist.json"));
        assertEquals("ERROR", lastAction());
        assertEquals("ERROR_SAVING", last("STATUS"));
        // The error echoes the file name it was asked to save to.
        assertEquals("playlist.json", last("FILENAME"));

        // The playlist is still null from above, so expanding fails with ERROR_EXPANDING.
        start(action("EXPAND"));
        assertEquals("ERROR", lastAction());
        assertEquals("ERROR_EXPANDING", last("STATUS"));
    }

    @Test
    public void cancelStopsLoadingAndKeepsTheCurrentPlaylist() {
        expandAndSave("playlist.json");
        Playlist current = PlaylistManager.getCurrentPlaylist();
        PlaylistManager service = Robolectric.buildService(PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand, not the worker, and the load handled afterwards on
        // the same instance comes out as CANCELLED_LOADING.
        service.onStartCommand(action("CANCEL"), 0, 1);
        service.onHandleIntent(PlaylistManager.createLoadIntent(app, "playlist.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR", lastAction());
        assertEquals("CANCELLED_LOADING", last("STATUS"));
        assertEquals(current, PlaylistManager.getCurrentPlaylist());
        // A cancelled load sends no playlist id.
        assertNull(last("PLAYLIST_ID"));
    }
}
