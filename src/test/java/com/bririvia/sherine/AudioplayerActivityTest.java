/*
 * Drives the full player activity against an AudioHost that serves three tracks, with the
 * preference pointing the activity at that host and the cache service already bound through
 * AndroidHost. Each test starts a page, waits through host.runUntil until the list shows three
 * rows, then taps or long-taps rows and checks what the playlist, cache, media player and dialogs
 * or toasts show. Tags are given to the metadata reader for the cached file only after play has
 * returned its path.
 */
package com.bririvia.sherine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private static final String FIRST = "tracks/01.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioHost audioHost;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        audioHost = new AudioHost(0);
        // Written before any activity starts, so the playlist's track paths resolve under this
        // host's URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(AudioplayerActivity.AUDIO_HOST, audioHost.url()).commit();
        host = new AndroidHost();
        // Bound before the activity starts, so the activity's bind gets this service's binder.
        host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        audioHost.stop();
    }

    private AudioplayerActivity start(Class<? extends AudioplayerActivity> page) throws Exception {
        AudioplayerActivity activity = Robolectric.buildActivity(page).setup().get();
        // runUntil gives up after 10 seconds and returns false, which fails the assertion instead
        // of hanging.
        assertTrue(host.runUntil(() -> activity.trackList.getChildCount() == 3));
        return activity;
    }

    private static String title(AudioplayerActivity activity, int position) {
        // getChildAt counts the visible children, so the index matches the track position only
        // while the list is scrolled to its top.
        return ((TextView) activity.trackList.getChildAt(position)).getText().toString();
    }

    /** Taps the first track and waits until it plays; returns its cached file. */
    private String play(AudioplayerActivity activity) throws Exception {
        activity.trackList.getChildAt(0).performClick();
        AudioService audioService = host.service(AudioService.class);
        // The player is created only once playback starts, hence the null check before isPlaying.
        assertTrue(host.runUntil(() -> audioService.player != null && audioService.player.isPlaying()));
        // The cached file lives under the cache path of the full URL, the host URL followed by
        // "tracks/01.wav".
        String path = activity.audioCache.getFilePath(audioHost.url() + FIRST);
        assertEquals(DataSource.toDataSource(path), shadowOf(audioService.player).getDataSource());
        return path;
    }

    /** Long-taps the track; returns dialog 2's text, or null when there is none. */
    private String longTap(AudioplayerActivity activity, int position) throws Exception {
        // Reset so that a dialog from an earlier tap is not taken for this one.
        ShadowAlertDialog.reset();
        activity.trackList.getChildAt(position).performLongClick();
        // Either a dialog or a toast ends the wait; the toast is what a failed tag read produces.
        assertTrue(host.runUntil(() -> dialog2() != null || ShadowToast.getLatestToast() != null));
        return dialog2() == null ? null : shadowOf(dialog2()).getMessage().toString();
    }

    private static AlertDialog dialog2() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog, a dialog that is no longer showing, or no dialog at all all give null.
        return dialog instanceof ProgressDialog || dialog == null || !dialog.isShowing() ? null : dialog;
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistTheNextLoadsIt() throws Exception {
        AudioplayerActivity first = start(AudioplayerActivity.class);
        // The first start finds no saved file, so it expands the resource arrays and saves them;
        // the second start finds that file fresh and loads it.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(first));
        assertTrue(app.getFileStreamPath(app.getString(R.string.playlist_file)).exists());
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles[2], title(first, 2));

        AudioplayerActivity second = start(AudioplayerActivity.class);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(second));
        assertEquals(titles[0], title(second, 0));
    }

    @Test
    public void aTapDownloadsTheTrackAndPlaysIt() throws Exception {
        AudioplayerActivity activity = start(AudioplayerActivity.class);
        String path = play(activity);
        assertTrue(new File(path).exists());
        assertTrue(activity.audioCache.isDownloaded(audioHost.url() + FIRST));
        // Playing sets the activity's title to the track's title, "Opening".
        assertEquals("Opening", activity.getTitle());
    }

    @Test
    public void aLongTapShowsTheTagsTheItemAloneOrAToast() throws Exception {
        AudioplayerActivity activity = start(AudioplayerActivity.class);
        String path = play(activity);
        AndroidHost.addTags(path, AudioHost.TRACKS.get(FIRST));
        assertEquals("Title: Opening\nArtist: Sherine\nAlbum: Sherine\nYear: 2020\nFile: " + FIRST,
                longTap(activity, 0));
        assertTrue(activity.showingTrackInfo);

        // The second track is not cached: the dialog shows what the playlist gives.
        assertEquals("Title: Second Song\nFile: tracks/02.wav", longTap(activity, 1));

        // Makes reading this path throw, so the long tap gives a toast and no dialog, and longTap
        // returns null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException());
        assertEquals(null, longTap(activity, 0));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherPageShowsTrackInfoThroughItsOwnHelpers() throws Exception {
        AudioplayerActivity activity = start(AudioPlayer.class);
        AndroidHost.addTags(play(activity), AudioHost.TRACKS.get(FIRST));
        // This page formats the dialog itself: it shows Genre and a Description of the length, and
        // drops Year and File.
        assertEquals("Title: Opening\nArtist: Sherine\nAlbum: Sherine\nGenre: Pop\nDescription: 0:01",
                longTap(activity, 0));
        assertTrue(((AudioPlayer) activity).trackInfoShown);
    }
}
