/*
 * Tests create one per test, before binding anything; each service class keeps a single instance
 * in running until stop, and nothing that is started reaches a service until run or runUntil is
 * called.
 */
package com.bririvia.sherine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android system's part, which Robolectric leaves to its caller: it starts the
 * app's process anew, runs each service that the app starts, hands a bound service's binder back,
 * and gives the media framework's stand-ins the media and tags of the audio host's tracks.
 */
public final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new LinkedHashMap<Class<?>, Service>();
    private final Set<Class<?>> bound = new HashSet<Class<?>>();
    private int startId;

    public AndroidHost() {
        // A new process has no receivers of an earlier one, and java.io.tmpdir is the app's cache
        // directory, as the platform sets it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // An AsyncTask's work runs at once; its result still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every file plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * The running instance of the service, created on first use. An IntentService's thread waits
     * for run, so that all the intents started before are handed over first.
     */
    public <S extends Service> S service(Class<S> type) {
        return type.cast(running.computeIfAbsent(type, key -> {
            Service service = Robolectric.buildService(type).create().get();
            if (service instanceof IntentService) {
                shadowOf(worker(service)).pause();
            }
            return service;
        }));
    }

    /**
     * Destroys the running service, as the system does when it stops it.
     */
    public void stop(Class<? extends Service> type) {
        running.remove(type).onDestroy();
    }

    private static Looper worker(Service service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /**
     * Hands the service's binder to those that bind it, and returns the binder.
     */
    @SuppressWarnings("unchecked")
    public <S extends Service> S bind(Class<S> type) {
        LocalBinder<S> binder = (LocalBinder<S>) service(type).onBind(new Intent(app, type));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
        bound.add(type);
        return binder.getService();
    }

    /**
     * Hands each started intent to its service, lets the IntentServices work them off and the
     * main looper deliver what they tell, until no service is started any more. A bind is not a
     * start: the intent of a bound service with no action is skipped.
     */
    public void run() {
        do {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                try {
                    Class<? extends Service> type =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    if (intent.getAction() != null || !bound.contains(type)) {
                        // startId is one counter shared by all services and flags are always 0,
                        // unlike Android, which numbers start ids per service and sets flags when
                        // it redelivers or retries.
                        service(type).onStartCommand(intent, 0, ++startId);
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (Service service : running.values()) {
                if (service instanceof IntentService) {
                    shadowOf(worker(service)).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /**
     * Runs until done holds, for 10 seconds at most, and returns whether it held.
     */
    public boolean runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (run(); !done.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * Gives the tag reader's stand-in the track's tags for its local file.
     */
    public static void addTags(String path, AudioHost.Track track) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, track.title);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, track.artist);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, track.album);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, track.genre);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, track.year);
    }
}
