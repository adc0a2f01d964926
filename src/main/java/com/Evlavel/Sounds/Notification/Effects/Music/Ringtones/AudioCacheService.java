/*
 * Keeps one active audio cache keyed by source URI and drives downloads, saves and loads through
 * helper services started by intent, following their results through local broadcasts handled by
 * four inner receivers. Commands arrive through onStartCommand or from callers bound with a
 * ServiceBinder. Each started download raises the foreground notification and increments
 * activeDownloads, and its final downloader or updater result decrements it; at zero the cache is
 * saved if it changed and the service leaves the foreground. savingFileName, loadingFileName and
 * pendingFileName keep saves and loads in order: a load asked for during a save waits in
 * pendingFileName until the saver receiver starts it. Loaded caches are registered by file name in
 * the static caches map, and hasChanged compares lastChangedTime with lastSavedTime to decide
 * whether a save is needed.
 */
package com.Evlavel.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as both a started and a bound service; every receiver and public method works on the same
 * cache field, which can be replaced by switchCache or mergeCache and is null after onDestroy.
 */
public class AudioCacheService extends Service implements CacheController
{
    /**
     * Handles the saver's three outcomes for the file now being saved. Results for any other file
     * name are dropped, and each outcome clears savingFileName and then starts the load that
     * loadCache deferred into pendingFileName, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the save in flight counts; a late result for an earlier file name is
                // ignored.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Moving lastSavedTime to now makes hasChanged false until the next status
                    // change bumps lastChangedTime.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    // savingFileName must be cleared before loadCache runs: while it is non-empty
                    // loadCache would only store the name in pendingFileName again, and the next
                    // line would then wipe it, losing the load.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // loadCache clears pendingFileName itself when it starts that load; this
                        // also clears it when loadCache returned early because the same file was
                        // already loading.
                        pendingFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSavedTime alone, so hasChanged stays true and a
                    // later saveIfChanged tries again.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // As with a cancel, no save time is recorded, so the changes still count as
                    // unsaved.
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain load replaces the active cache only if its file is still
     * currentFileName; a load flagged with EXTRA_MERGE_AND_DELETE is instead folded into the
     * active cache by mergeCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // Missing flag means a plain load.
                    boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // mergeCache returns false when the name is the current file or no cache
                        // is registered under it, and then nothing is broadcast.
                        if (mergeCache(fileName)) {
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // cancelLoading true lets switchCache merge the in-memory map into the one
                        // registered under this name when they are different objects, so items set
                        // while the load ran are kept.
                        switchCache(fileName, true);
                        // The load that was queued for this file has just finished, so it must not
                        // be started again.
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared last so a later request for the same file passes the check in
                        // loadCache.
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // The active cache changed meanwhile: the load is over, so the file can be loaded again
                        loadingFileName = "";
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight is reported; cancels for other names are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                    intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A merge source without a file is flagged in preferences, so isMarkedNotFound
                // reports it later; nothing is broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    // A missing file for a plain load is reported as a generic error.
                    broadcastError();
                    loadingFileName = "";
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                    intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge-and-delete loads are silent; only the plain load in flight is
                // reported and cleared.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Mirrors downloader events into the active cache. An event belongs here when its cache file
     * name equals currentFileName, or when the active cache already holds the URI; otherwise it is
     * ignored, except that a finished download is handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // downloadWithOptions stamps currentFileName into each request, so a match means the
            // download was started for the cache that is still active.
            boolean isCurrentCache =
                (cacheFileName != null && cacheFileName.equals(currentFileName));
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Example: a download starts while the cache file is "a", then the service
                // switches to "b"; if "b" has no item for that URI, the event is dropped.
                if (fromUri == null || fromUri.length() <= 0 ||
                    (!isCurrentCache && !cache.hasItem(fromUri))) {
                    return;
                }
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                cache.setState(fromUri, CacheItem.State.DOWNLOADING);
                // pendingUris is a set, so a repeated DOWNLOADING event for the same URI adds
                // nothing.
                addPendingUri(fromUri);
                broadcastDownloading(fromUri, toPath);
            } else if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrentCache || cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // A finished download is pinned and marked DOWNLOADED; both go through the
                    // cache, which may fire the status listener.
                    cache.setPinned(fromUri, true);
                    cache.setState(fromUri, CacheItem.State.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                // If the PendingIntent was cancelled, playback just does not start
                                // and the rest of the handling goes on.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Worked out before the URI is removed below, because isPending reads
                    // pendingUris.
                    boolean updateCounter = (isCurrentCache || isPending(fromUri));
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);
                        if (pendingUris.isEmpty()) {
                            // An empty set is dropped to null; isPending and addPendingUri both
                            // accept null.
                            pendingUris = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Only downloads counted by showForegroundNotification or tracked as pending
                    // bring the count down.
                    if (updateCounter) {
                        activeDownloads--;
                        // Clamped at zero so a stray result cannot make the count negative; at
                        // zero the cache is saved if it changed and the foreground notification is
                        // removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // When the request named another cache file, the result is forwarded so that
                // file's cache can record it; this runs even if the active cache also holds the
                // URI and was updated above.
                if (!isCurrentCache) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The updater needs all three values; if any is missing the forward is
                    // skipped.
                    if (cacheFileName == null || cacheFileName.isEmpty() ||
                        fromUri == null || fromUri.isEmpty() ||
                        toPath == null || toPath.isEmpty()) {
                        return;
                    }
                    Intent downloadedIntent =
                        new Intent(
                            UPDATER_ACTION_SET_DOWNLOADED,
                            null,
                            getApplicationContext(),
                            AudioCacheUpdater.class
                        );
                    // The original extras are copied first so the key and path written after them
                    // sit next to the autoplay extras.
                    downloadedIntent.putExtras(intent.getExtras());
                    downloadedIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
                    downloadedIntent.putExtra(EXTRA_KEY, fromUri);
                    downloadedIntent.putExtra(EXTRA_PATH, toPath);
                    // ContextCompat uses startForegroundService from API 26 and plain startService
                    // below it.
                    ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                }
            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 ||
                    (!isCurrentCache && !cache.hasItem(fromUri))) {
                    return;
                }
                // Both counts default to 0 when the downloader leaves them out.
                long downloaded = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // Only the last path segment is shown, e.g. a target ending in "/tone.mp3" shows
                // "tone.mp3".
                String fileName = (toPath != null ? getFileName(toPath) : "");
                Notification notification =
                    getNotificationBuilder()
                    .setContentText(fileName)
                    .setProgress((int)total, (int)downloaded, false)
                    .build();
                // Uses the same id as the foreground notification, so progress updates replace it
                // in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 ||
                    (!isCurrentCache && !cache.hasItem(fromUri))) {
                    return;
                }
                // The state changes even when the download was not counted here; only counted ones
                // touch activeDownloads below.
                cache.setState(fromUri, CacheItem.State.CANCELLED);
                if (isCurrentCache || isPending(fromUri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    // Same release path as a finished download: decrement, clamp at zero, then
                    // save and leave the foreground.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 ||
                    (!isCurrentCache && !cache.hasItem(fromUri))) {
                    return;
                }
                cache.setState(fromUri, CacheItem.State.ERROR);
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // With a message the error is tied to the URI; without one the generic error
                // broadcast is sent.
                if (message != null && message.length() > 0) {
                    broadcastErrorMessage(fromUri, message);
                } else {
                    broadcastError();
                }
                if (isCurrentCache || isPending(fromUri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads that finished for another cache file. A
     * URI that is still pending here is removed and its download uncounted; cancels and errors for
     * other URIs are ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay is fired here as well, because the updater path may carry the
                    // autoplay extras copied from the downloader result.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a URI still pending here was counted by this service, so only it lowers
                    // activeDownloads.
                    if (isPending(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Listeners still learn of the download even though no count is released.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Cancels and errors are not broadcast; they only release a pending download.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUris != null) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUris != null) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Generic broadcasts: ERROR carries EXTRA_FILE and, from broadcastErrorMessage,
     * EXTRA_ERROR_MESSAGE; STATUS_CHANGE carries the state name in EXTRA_STATUS and the URI in
     * EXTRA_FILE.
     */
    public static final String BROADCAST_ERROR =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Actions accepted by onStartCommand; ACTION_START only starts the service.
     */
    public static final String ACTION_START =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE";

    /**
     * Event broadcasts sent through the local broadcast manager, each with CATEGORY_DEFAULT, which
     * the receivers' filters here also require.
     */
    public static final String BROADCAST_SAVED =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_LOADED =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Extra keys shared by requests to this service, requests to the helper services and the
     * broadcasts of both.
     */
    public static final String EXTRA_FILENAME =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
    public static final String EXTRA_FILE =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI =
            "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH";
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE =
            "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP =
            "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP";
    public static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_AUTOPLAY =
            "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_STATUS =
            "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS";
    public static final String EXTRA_KEY =
            "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.KEY";
    public static final String EXTRA_PATH =
            "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.PATH";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES";
    public static final String EXTRA_MERGE_AND_DELETE =
            "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE";

    // Broadcasts and actions of the helper services
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR";
    private static final String SAVER_BROADCAST_SAVED =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_BROADCAST_LOADED =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";
    /**
     * Sent to AudioCacheUpdater to hand over a download that finished for a cache file other than
     * the active one.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR =
        "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Shared by the channel created in onCreate and by the notification builder.
     */
    static final String NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Preferences file that holds the not-found flags.
     */
    private static final String PREFS = "AudioCacheService";
    /**
     * Flag key is this prefix plus the cache file name, e.g. "favorites" becomes
     * "notfound_favorites".
     */
    private static final String PREF_NOTFOUND_ = "notfound_";

    // Maximum number of items of a cache
    static final int DEFAULT_CACHE_SIZE = 1024;

    // Keep a map of all loaded caches
    private static Map<String, AudioCacheMap> caches;

    // Reports the result of deleting a cached file
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener()
        {
            // Attached to every map made or adopted here, so deletions done inside the cache are
            // reported as DELETED or as an error with the path.
            @Override
            public void onDelete(String fromUri, String path, boolean success)
            {
                if (success) {
                    broadcastDeleted(fromUri, path);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    // Externally supplied status listener
    private StatusListener externalListener;

    // Local status listener
    private StatusListener statusListener =
        new StatusListener()
        {
            // Every state change of an item in the active cache comes through here.
            @Override
            public void onStatusChanged(String fromUri, CacheItem.State status)
            {
                // Moves lastChangedTime past lastSavedTime, which makes hasChanged true and lets
                // the next saveIfChanged start a save.
                lastChangedTime = System.currentTimeMillis();

                Intent intent = new Intent();
                intent.setAction(BROADCAST_STATUS_CHANGE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILE, fromUri);
                broadcastManager.sendBroadcast(intent);

                // The broadcast goes out first, then the bound caller's listener, if one was set.
                if (externalListener != null) {
                    externalListener.onStatusChanged(fromUri, status);
                }
            }
        };

    /**
     * Time of the last item state change or load; compared with lastSavedTime by hasChanged.
     */
    private long lastChangedTime;

    // Keep the system informed
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so every progress update keeps the same
     * title and flags.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Broadcast Receivers
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered once in onCreate, and unregistered and nulled in
     * onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // The active cache
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    // The file name of the active cache (in use)
    String currentFileName = "";

    // Bookkeeping
    private Set<String> pendingUris;
    /**
     * File name of the save in flight, "" when none; set by startSaver and cleared by the saver
     * receiver.
     */
    private String savingFileName;
    /**
     * File name of the load in flight, "" when none; set by loadCache and cleared by the loader
     * receiver.
     */
    private String loadingFileName;
    /**
     * Load deferred while a save runs; the saver receiver starts it once the save reports back.
     */
    private String pendingFileName = "";
    /**
     * Downloads counted while the service is in the foreground; raised by
     * showForegroundNotification and lowered by each final result.
     */
    private int activeDownloads;

    // The timestamp of the last saved cache
    private long lastSavedTime;

    // Broadcast Manager (can handle local broadcasts only in our case)
    LocalBroadcastManager broadcastManager;

    // Show a notification for foreground downloads
    private void showForegroundNotification(Notification notification)
    {
        // Set up as a foreground service
        activeDownloads++;
        // Every download reuses the same id, so a second call replaces the notification instead of
        // adding one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Maximum item count used for every new AudioCacheMap made here.
     */
    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Registers or, with a null cache, unregisters a map under a file name; an empty name is
     * ignored. The map is created lazily as a ConcurrentHashMap.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            caches.put(filename, cache);
        } else {
            caches.remove(filename);
        }
    }

    /**
     * Reads the flag written by markNotFound; an empty name is never flagged.
     */
    static boolean isMarkedNotFound(Context context, String filename)
    {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(PREF_NOTFOUND_ + filename, false);
            }
        }
        return false;
    }

    /**
     * Returns null for an empty name or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Registers the cache under the name before starting the saver, whose intent carries only that
     * name.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        // A second request for the file already being saved is dropped; a request for a different
        // file replaces savingFileName, so the saver receiver then answers only the newer file.
        if (filename.equals(savingFileName)) {
            return;
        }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        saverIntent.putExtra(EXTRA_FILENAME, filename);
        savingFileName = filename;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * apply writes the flag in the background without waiting for the disk.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs == null) {
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) {
                return;
            }
            editor.putBoolean(PREF_NOTFOUND_ + filename, true);
            editor.apply();
        }
    }

    // Merge two caches in one
    private boolean mergeCache(String filename)
    {
        // Folds the active cache into the cache loaded from filename, makes that map active under
        // currentFileName, then deletes the source file in the background, flags it as not found
        // and unregisters it. Returns false without changes when the name is empty, is the current
        // file, or has no registered cache.
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        // Merging the current file into itself is refused, since the merge would then delete the
        // active cache's own file.
        if (filename.equals(currentFileName)) {
            return false;
        }
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            return false;
        }
        // If the source and destination caches are different, set up the listeners on the
        // source cache, and merge the two caches, then delete the source cache
        newCache.deleteListener = deleteListener;
        newCache.statusListener = statusListener;
        // The loaded map receives the active items through mergeFrom; with no active cache the
        // loaded map is simply adopted.
        if (newCache != cache && cache != null) {
            newCache.mergeFrom(cache);
        }
        // Switch to the new cache
        cache = newCache;
        // Replace the old cache with the merged one
        registerCache(currentFileName, cache);
        // Delete the source file
        File cacheFile = getFileStreamPath(filename);
        // Be sure to get the absolute path
        String path = cacheFile.getAbsolutePath();
        // Delete the file, if it exists
        if (cacheFile.exists()) {
            // The result of the delete is not used; the file is flagged as not found whether or
            // not it goes.
            new FileDeleter(
                new FileDeleter.DeleteCallback()
                {
                    @Override
                    public void onDeleted(boolean success) {}
                }
            ).execute(path);
        }
        // Forget about the source file
        markNotFound(this, filename);
        // Unregister the source cache
        caches.remove(filename);
        // Success lets the loader receiver record the change time and broadcast LOADED.
        return true;
    }

    /**
     * Saves to currentFileName only when a change is newer than the last save; startSaver ignores
     * an empty name.
     */
    private void saveIfChanged()
    {
        if (hasChanged()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Tells listeners a download was skipped because the file is already on disk, and where it is.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 2000 ms and a save at 1500 ms give true; a save finished at 2500 ms
     * makes it false until the next change.
     */
    private boolean hasChanged()
    {
        return (lastChangedTime > lastSavedTime);
    }

    /**
     * The builder is ongoing, alerts only once and hides the time, so frequent progress updates
     * stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Example: "/x/y/tone.mp3" gives "tone.mp3"; a backslash is looked for only when there is no
     * slash, so "a\\b.mp3" gives "b.mp3"; a path with neither is returned whole.
     */
    private static String getFileName(String path)
    {
        String filename;
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            slash = path.lastIndexOf('\\');
        }
        if (slash >= 0) {
            filename = path.substring(slash + 1);
        } else {
            filename = path;
        }
        return filename;
    }

    /**
     * Creates the set on first use, since it is nulled whenever it empties.
     */
    private void addPendingUri(String fromUri)
    {
        if (pendingUris == null) {
            pendingUris = new ArraySet<>();
        }
        pendingUris.add(fromUri);
    }

    /**************** PUBLIC METHODS ****************/

    public AudioCacheService() {}

    /**************** SERVICE OVERRIDES ****************/

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any receiver is registered or any broadcast sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions the builder's channel id
        // is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                new NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
                );
            // Low importance, no badge, lights or vibration, and hidden on the lock screen, so
            // download progress stays unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or shared EMPTY map with a fresh one before the status listener is
        // attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Without this, state changes in the initial cache would not update lastChangedTime or be
        // broadcast.
        cache.statusListener = statusListener;

        // Watch out for downloaded fles
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        // Watch out for saved caches
        if (saverReceiver == null) {
            IntentFilter saverFilter =
                new IntentFilter(SAVER_BROADCAST_SAVED);
            saverFilter.addAction(SAVER_BROADCAST_CANCELLED);
            saverFilter.addAction(SAVER_BROADCAST_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Starts with no save in flight, so the first startSaver is not refused.
            savingFileName = "";
        }

        // Watch out for loaded caches
        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                new IntentFilter(LOADER_BROADCAST_LOADED);
            loaderFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            loaderFilter.addAction(LOADER_BROADCAST_CANCELLED);
            loaderFilter.addAction(LOADER_BROADCAST_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Starts with no load in flight, so the first loadCache is not refused.
            loadingFileName = "";
        }

        // Watch out for updated caches
        if (updaterReceiver == null) {
            IntentFilter updaterFilter =
                    new IntentFilter(UPDATER_BROADCAST_SAVED);
            updaterFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            updaterFilter.addAction(UPDATER_BROADCAST_ERROR);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed before the final save so no late result changes state during
        // shutdown.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a last save if there are unsaved changes; it still needs currentFileName to be
        // non-empty.
        saveIfChanged();
        if (cache != null) {
            // Detaching the listeners keeps a map that stays registered in caches from calling
            // back into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // No need to take any special action
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every request must carry an action; each branch works on the current cache.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the filename is null or empty, use the current filename
            if ((filename == null || filename.length() == 0) &&
                (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            boolean ifChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED set, a request with no unsaved changes is ignored.
            if (!ifChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the filename is null or empty, use the current filename
            if ((filename == null || filename.length() == 0) &&
                (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            // A different name switches caches, loading it if it is not registered; the current
            // name reloads its file through loadCache.
            if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                switchCache(filename, false);
            } else {
                loadCache(filename);
            }
        } else if (action.equals(ACTION_SET_ITEM)) {
            // EXTRA_STATUS must hold the name of a CacheItem.State, since valueOf is applied to
            // it.
            setItemState(intent.getStringExtra(EXTRA_FROM_URI), CacheItem.State.valueOf(intent.getStringExtra(EXTRA_STATUS)));
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadWithOptions(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }
        // Not restarted by the system after being killed; work resumes only on a new request.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        // No need to take any special action
    }

    /**************** INTERFACE IMPLEMENTATION ****************/

    // Save the current cache to the specified file
    final void saveCache(String filename)
    {
        // Saves the active cache under the given name; startSaver ignores an empty name or a null
        // cache.
        startSaver(filename, cache);
    }

    // Get the download directory
    public final String getCacheDirectory()
    {
        // Empty string when there is no cache.
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /*
	 * Functions for individual items
	 */

    // Download a file, unless it is already pending
    public final boolean downloadWithOptions(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI already pending returns true without sending another request.
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Reuse the cached file, unless it is missing or should be overwritten
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setState(fromUri, CacheItem.State.READY);
                    // Broadcast the event and pass on the file path
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // Starts a download only when NetworkChecker reports a network; otherwise the method
            // ends with false.
            if (NetworkChecker.isAvailable()) {
                cache.setState(fromUri, CacheItem.State.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                // The temp path is recorded in the cache, while the downloader is given the final
                // file path as its target.
                String tempPath = cache.newTempPath(fromUri);
                cache.setTempPath(fromUri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Lets the downloader receiver tell whether a result still belongs to the active
                // cache.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always gets false here; the overwrite flag only decides whether
                // the cached file above is reused.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> badTypes = new ArrayList<String>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badTypes);
                // Only a download that starts is counted, so its result brings the count back down
                Notification notification =
                    getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted before the request is sent, so a fast result cannot bring the count
                // below the number of running downloads.
                showForegroundNotification(notification);
                startService(intent);
                addPendingUri(fromUri);
                return true;
            }
        }
        // False when there is no cache, the URI is empty, or no network is available.
        return false;
    }

    public final boolean download(String fromUri)
    {
        // Downloads without overwrite or autoplay.
        return downloadWithOptions(fromUri, false, false, null);
    }

    // Delete both the cache item and the file
    public final boolean deleteItem(final String fromUri)
    {
        // Nothing to delete without a cache or a URI
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Only cached items can be deleted. An existing file is deleted in the background and, on
        // success, the item is unpinned and set to READY; a file already gone resets the item at
        // once.
        if (cache.isCached(fromUri)) {
            final String filePath = cache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    new FileDeleter(
                        new FileDeleter.DeleteCallback()
                        {
                            @Override
                            public void onDeleted(boolean success)
                            {
                                // Runs when the background delete reports back; the item is left
                                // unchanged if the delete failed.
                                if (success) {
                                    cache.setPinned(fromUri, false);
                                    cache.setState(fromUri, CacheItem.State.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }
                    ).execute(filePath);
                } else {
                    // No file on disk: the item is reset without a DELETED broadcast.
                    cache.setPinned(fromUri, false);
                    cache.setState(fromUri, CacheItem.State.READY);
                }
            }
        } else {
            // Don't delete it and return an error result
            return false;
        }
        // True means the delete was started or the item reset, not that the file is already gone;
        // a cached item with an empty path also returns true unchanged.
        return true;
    }

    // Get a cache item by its URI
    public final CacheItem getItem(String fromUri)
    {
        // Returns the empty item instead of null when there is no cache.
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    // Cache contents
    public final boolean hasItem(String fromUri)
    {
        // False when there is no cache; the map decides what counts as an item.
        if (cache != null) {
            return cache.hasItem(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri)
    {
        // False when there is no cache; the map decides what counts as cached.
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri)
    {
        // Empty string when there is no cache.
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    public final String getTempPath(String fromUri)
    {
        // Empty string when there is no cache.
        if (cache != null) {
            return cache.getTempPath(fromUri);
        }
        return "";
    }

    // Set the state for the item
    public final void setItemState(String fromUri, CacheItem.State state)
    {
        // Goes through the map, so a change may reach statusListener and bump lastChangedTime.
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }

    // Set the downloading progress for the item
    public final void setItemProgress(String fromUri, int downloaded)
    {
        // Ignored when there is no cache.
        if (cache != null) {
            cache.setProgress(fromUri, downloaded);
        }
    }

    // Set both the downloading progress and the state
    public final void setItemProgressAndState(String fromUri, int downloaded, CacheItem.State state)
    {
        // Sets both in one call to the map.
        if (cache != null) {
            cache.setProgressAndState(fromUri, downloaded, state);
        }
    }

    public final void setItemPinned(String fromUri, boolean pin)
    {
        // Pinned state is also set by the downloader receiver and cleared by deleteItem.
        if (cache != null) {
            cache.setPinned(fromUri, pin);
        }
    }

    public final void setStatusListener(StatusListener listener)
    {
        // Only one external listener is kept; a new one replaces the old and null removes it.
        // statusListener calls it after its own broadcast.
        externalListener = listener;
    }

    /**************** PRIVATE HELPERS ****************/

    // Load a cache from file
    final void loadCache(String filename)
    {
        // Starts the loader for a file, unless the name is empty or that file is already loading.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // A repeated request for the file in flight is dropped so only one result arrives.
        if (filename.equals(loadingFileName)) {
            return;
        }
        // A load asked for while a save runs waits until that save reports back
        if (savingFileName != null && savingFileName.length() > 0) {
            // Only the latest deferred load is kept; an earlier deferred name is overwritten.
            pendingFileName = filename;
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME, filename);
        // Set before the service starts so the loader receiver can match the result.
        loadingFileName = filename;
        startService(loaderIntent);
        // A load started directly for the queued file leaves nothing to do after the save.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    // Switch to an already loaded or new cache
    final void switchCache(String filename, boolean cancelLoading)
    {
        // Makes the cache registered under filename active, or, if none is, makes and registers a
        // fresh map and starts its load. currentFileName is updated in both branches.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // The fresh map is registered before loadCache, so the name already has a cache while
            // its file is read.
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cache.statusListener = statusListener;

            registerCache(filename, cache);
            loadCache(filename);
        } else {
            // If the source and destination caches are different, set up the listeners on the
            // source cache, and merge the two caches
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // Items of the old cache are merged only when called for a finished load; an explicit
            // switch just adopts the registered map.
            if (cancelLoading && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            // Switch to the new cache
            cache = newCache;
        }
        currentFileName = filename;
    }

    // Notify others that the the cache has been saved
    final void broadcastSaved(String filename)
    {
        // Carries the file name that was saved.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Notify others that the the cache has been loaded
    final void broadcastLoaded(String filename)
    {
        // Carries the file name that was loaded or merged.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Notify others that loading or saving was cancelled
    final void broadcastCancelled(String filename)
    {
        // Sent for both cancelled loads and cancelled saves, told apart only by the file name.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Notify others that a media file has been downloaded
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        // Carries the URI and the final path of the file.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // Notify others that a media file is being downloaded
    final void broadcastDownloading(String fromUri, String toPath)
    {
        // Sent when the downloader reports a start, with the URI and target path.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // Notify others that a media file has been deleted
    final void broadcastDeleted(String fromUri, String filePath)
    {
        // The path goes in EXTRA_TO_PATH, as in the download broadcasts.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    // Notify others of an error
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty EXTRA_FILE marks the error as not tied to any URI.
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    // Notify others of an error
    final void broadcastErrorMessage(String fromUri, String message)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        // The URI in EXTRA_FILE ties the message to one item.
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String fromUri)
    {
        // False for null, and false whenever the set has been dropped to null.
        return pendingUris != null && fromUri != null && pendingUris.contains(fromUri);
    }
}
