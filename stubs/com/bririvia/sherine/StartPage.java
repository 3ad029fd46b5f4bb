package com.bririvia.sherine;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start example: starts a player page in Robolectric, its host here, with the audio
 * host's stand-in, does the host's part only, and prints what the page shows. The page is
 * AudioplayerActivity, or the one that the system property "page" names.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPage {
    @Test
    public void start() throws Exception {
        AudioHost audioHost = new AudioHost(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AudioplayerActivity.AUDIO_HOST, audioHost.url()).commit();
        AndroidHost host = new AndroidHost();
        host.bind(AudioCacheService.class);
        Class<? extends AudioplayerActivity> page = Class.forName(AudioplayerActivity.class.getPackage()
                .getName() + "." + System.getProperty("page", "AudioplayerActivity"))
                .asSubclass(AudioplayerActivity.class);
        AudioplayerActivity activity = Robolectric.buildActivity(page).setup().get();
        RecyclerView list = activity.trackList;
        host.runUntil(() -> list.getChildCount() > 0);
        System.out.println(page.getSimpleName() + " shows the tracks:");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }

        list.getChildAt(0).performClick();
        AudioService audioService = host.service(AudioService.class);
        host.runUntil(() -> audioService.player != null && audioService.player.isPlaying());
        String track = AudioHost.TRACKS.keySet().iterator().next();
        String path = activity.audioCache.getFilePath(audioHost.url() + track);
        System.out.println("A tap on the first track plays: " + activity.getTitle() + " ("
                + shadowOf(audioService.player).getState() + ", " + path + ")");

        AndroidHost.addTags(path, AudioHost.TRACKS.get(track));
        list.getChildAt(0).performLongClick();
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("A long tap on it shows dialog 2:\n" + shadowOf(dialog).getTitle() + "\n"
                + shadowOf(dialog).getMessage());
        audioHost.stop();
    }
}
