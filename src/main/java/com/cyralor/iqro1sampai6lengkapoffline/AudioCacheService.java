/*
 * Keeps one current AudioCacheMap for the active cache file, plus a static name-to-map registry
 * that other code reaches through findMap. enqueueDownload starts FileDownloader and adds to
 * activeDownloads and pendingUrls. FileDownloaderReceiver then updates the current map, or hands
 * results for another cache file to AudioCacheUpdater, whose replies reach
 * AudioCacheUpdaterReceiver. When the in-flight count drains to zero the service saves if anything
 * changed and leaves the foreground. Saves and loads run in other services and report back by
 * local broadcast; savingFileName and loadingFileName stop duplicate requests for the same name.
 * onCreate must run before any receiver or broadcast helper is used, because it creates
 * broadcastManager and the current map.
 */
package com.cyralor.iqro1sampai6lengkapoffline;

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
 * Background service that keeps audio-cache maps in memory, persists and
 * restores them through AudioCacheSaver and AudioCacheLoader, and coordinates
 * the FileDownloader → AudioCacheUpdater pipeline, showing download progress
 * in a foreground notification.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Passed as the first constructor argument whenever onCreate or switchTo builds a fresh
     * AudioCacheMap.
     */
    static int defaultCacheSize() { return 1024; }

    // -----------------------------------------------------------------------
    // In-memory maps registry
    // -----------------------------------------------------------------------

    private static Map<String, AudioCacheMap> cacheMaps;

    // -----------------------------------------------------------------------
    // State
    // -----------------------------------------------------------------------

    String currentFileName = "";
    /**
     * The map that every item operation and receiver works on; it is null before onCreate and
     * after onDestroy, which is why the public accessors check it before use.
     */
    AudioCacheMap currentMap;
    /**
     * Set in onCreate; all outgoing broadcasts and all receiver registrations go through it, so
     * they stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file whose save is in flight. startSaver refuses a second save under the
     * same name, and the saver receiver ignores results for any other name. It is reset to empty
     * when SAVED, CANCELLED or ERROR arrives for this name.
     */
    private String savingFileName;
    /**
     * Name of the cache file whose load is in flight; loadCache skips a repeat request for it, and
     * loader CANCELLED, FILE_NOT_FOUND and ERROR results count only when they match it.
     */
    private String loadingFileName;
    /**
     * A file name to load once the in-flight save ends; the saver receiver loads it on SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    private String queuedFileName = "";
    /**
     * URLs or updater keys of downloads still in flight; it is set back to null rather than left
     * empty once the last one is removed, so isPending checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * needsSave compares these two wall-clock times: status changes and applied loads set
     * lastChangeMillis, and a matching SAVED broadcast sets lastSaveMillis.
     */
    private long lastChangeMillis;
    private long lastSaveMillis;
    /**
     * Raised once per started download by startForegroundNotification and lowered once per
     * finished pending download; it is clamped at zero, and reaching zero triggers saveIfChanged
     * and stopForeground.
     */
    private int activeDownloads;

    /**
     * All four receivers are created and registered in onCreate only while null, and unregistered
     * and nulled in onDestroy, so a repeated onCreate cannot register them twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheApi.StatusListener statusListener;

    // -----------------------------------------------------------------------
    // Notification helpers
    // -----------------------------------------------------------------------

    private NotificationCompat.Builder downloadNotification() {
        // The builder is created once and then reused, so settings such as setProgress from an
        // earlier PROGRESS broadcast stay on it for later builds. The "audio_cache" channel it
        // names is created in onCreate on Android O and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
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
     * Each call pairs with one later decrement in a receiver; startForeground with the same id
     * replaces the notification already shown, rather than adding a second one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Passes a finished download that belongs to a cache file other than the current one to
     * AudioCacheUpdater. The URL travels as KEY, and the updater's reply comes back to
     * AudioCacheUpdaterReceiver under that same key. If any of the three strings is null or empty,
     * nothing is started.
     */
    private void startUpdater(String filename, String indexKey, String filePath, Intent i) {
        if (filename == null || filename.isEmpty()) return;
        if (indexKey == null || indexKey.isEmpty()) return;
        if (filePath == null || filePath.isEmpty()) return;

        Intent j = new Intent("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        // Copies the extras of the original download broadcast, such as AUTOPLAY and
        // AUTOPLAY_INTENT, so the updater can return them. The three putExtra calls after it
        // overwrite any copied values under those keys.
        if (i != null) j.putExtras(i.getExtras());
        j.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.AUDIO_CACHE_FILENAME", filename);
        j.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.KEY", indexKey);
        j.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.PATH", filePath);
        // Started as a foreground service so the updater can be launched while the app is in the
        // background on Android O and later.
        ContextCompat.startForegroundService(this, j);
    }

    // -----------------------------------------------------------------------
    // Cache map registry and persistence helpers
    // -----------------------------------------------------------------------

    public static void registerMap(String filename, AudioCacheMap map) {
        // A null or empty name is ignored. The registry is created lazily as a ConcurrentHashMap,
        // which rejects null values, so a null map removes the entry instead of storing it.
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (map != null) cacheMaps.put(filename, map);
        else cacheMaps.remove(filename);
    }

    /**
     * Writes the flag "notfound_<filename>" = true into the private "AudioCacheService"
     * preferences. It is used after a merged file is deleted, and when a merge load finds no file.
     * It only ever writes true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null) return;
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        // apply queues the write asynchronously instead of blocking the caller the way commit
        // would.
        editor.apply();
    }

    /**
     * The saver intent carries only the file name, so the map is first put in the static registry
     * under that name, where findMap can reach it.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (map == null) return;
        // A second save for the name already being saved is dropped. A save for a different name
        // replaces savingFileName, so a later result for the earlier name no longer matches and is
        // ignored.
        if (filename.equals(savingFileName)) return;

        Intent i = new Intent(this, AudioCacheSaver.class);
        registerMap(filename, map);
        i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILENAME", filename);
        savingFileName = filename;
        ContextCompat.startForegroundService(this, i);
    }

    /**
     * Returns null for a null or empty name, and before anything has been registered.
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Runs when a loader reports LOADED with MERGE_AND_DELETE. The map registered for another file
     * takes the current entries, becomes current, and is stored under currentFileName. The source
     * file is then deleted and unregistered. Returns false, changing nothing, when the name is
     * empty, is the current file, or has no registered map.
     */
    private boolean mergeCachedFile(String filename) {
        if (filename == null || filename.length() <= 0) return false;
        // Merging the current file into itself would delete the very file the current map is saved
        // to.
        if (filename.equals(currentFileName)) return false;

        AudioCacheMap map = findMap(filename);
        if (map == null) return false;

        map.deleteListener = deleteListener;
        map.statusListener = mapStatusListener;
        // The loaded map absorbs the entries of the map it replaces; if both are the same object,
        // nothing is merged.
        if (map != currentMap && currentMap != null) map.mergeFrom(currentMap);
        currentMap = map;
        // Registered under the current name, not the loaded one, so the current file now owns the
        // merged content; currentFileName itself does not change.
        registerMap(currentFileName, currentMap);

        // getFileStreamPath resolves the bare name inside the app's private files directory, where
        // the loaded cache file lives.
        File f = getFileStreamPath(filename);
        String path = f.getAbsolutePath();
        if (f.exists()) {
            // Deletion runs asynchronously and its result is ignored; the registry entry and the
            // not-found flag are updated whether or not it succeeds.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override public void onComplete(boolean success) {
                    // no-op
                }
            }).execute(path);
        }
        markNotFound(this, filename);
        // cacheMaps cannot be null here, because findMap above returned a map from it.
        cacheMaps.remove(filename);
        return true;
    }

    // -----------------------------------------------------------------------
    // Listeners
    // -----------------------------------------------------------------------

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Attached to each map that becomes current; it turns the map's delete reports into a
        // DELETED broadcast or an ERROR broadcast whose message includes the path.
        @Override
        public void onDeleted(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastError(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    private AudioCacheApi.StatusListener mapStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            // Setting the change time first makes needsSave true, so the next drain of downloads,
            // or onDestroy, saves the current map.
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.cyralor.iqro1sampai6lengkapoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so receivers must compare against
            // CacheItem.Status names.
            intent.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.STATUS", status.name());
            intent.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) statusListener.onStatusChanged(filename, status);
        }
    };

    /**
     * Saves the current map under currentFileName only when a change is newer than the last SAVED.
     * If currentFileName is still empty, startSaver returns without starting anything.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Sent by enqueueDownload when the file is already on disk and overwrite is false, in place of
     * starting a download.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cyralor.iqro1sampai6lengkapoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FROM_URI", url);
        intent.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change stamped at 1000 and a save at 900 give true; a SAVED at 1200 makes it
     * false until the next change. A change stamped while a save runs, but before its SAVED
     * arrives, counts as saved.
     */
    private boolean needsSave() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Returns the text after the last '/', or after the last '\\' only when the path has no '/'.
     * "/a/b.mp3" gives "b.mp3", "C:\\x\\y.mp3" gives "y.mp3", "name" stays "name", "dir/" gives
     * "", and null gives "".
     */
    static String fileNameOf(String path) {
        if (path == null) return "";
        int i = path.lastIndexOf('/');
        if (i < 0) i = path.lastIndexOf('\\');
        return i >= 0 ? path.substring(i + 1) : path;
    }

    /**
     * The set is created on first use; adding a URL it already holds has no effect.
     */
    private void trackPending(String url) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    // -----------------------------------------------------------------------
    // FileDownloaderReceiver
    // -----------------------------------------------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // enqueueDownload stamps this extra with the cache file that was current when the
            // download began, so a result can still be told apart after a switch.
            String responseFileName = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.AUDIO_CACHE_FILENAME");
            // True when the download belongs to the cache file currently in use.
            boolean isCurrent = responseFileName != null
                    && responseFileName.equals(currentFileName);

            if ("com.cyralor.iqro1sampai6lengkapoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FROM_URI");
                // Handled only for downloads of the current file or URLs the current map already
                // knows; for any other URL the broadcast is dropped.
                if (url != null && url.length() > 0 && (isCurrent || currentMap.contains(url))) {
                    String path = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.TO_PATH");
                    currentMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // Marking the URL pending here means a later DOWNLOADED, CANCELLED or ERROR
                    // for it lowers activeDownloads.
                    trackPending(url);
                    Intent i = new Intent();
                    i.setAction("com.cyralor.iqro1sampai6lengkapoffline.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FROM_URI", url);
                    i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(i);
                }
            }

            if ("com.cyralor.iqro1sampai6lengkapoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FROM_URI");
                if (url == null || url.length() <= 0) return;
                // A finished download for another cache file whose URL the current map does not
                // know goes straight to the updater. Its pending entry and the counter are settled
                // when the updater reports back under the same key.
                if (!isCurrent && !currentMap.contains(url)) {
                    String path = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.TO_PATH");
                    startUpdater(responseFileName, url, path, intent);
                    return;
                }

                String path = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.TO_PATH");
                // The file now exists at the stored path, so it is pinned and marked DOWNLOADED in
                // the current map.
                currentMap.setPinned(url, true);
                currentMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                // The PendingIntent supplied by the caller is fired once the file is present; a
                // cancelled intent is ignored.
                if (intent.getBooleanExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.AUTOPLAY", false)) {
                    PendingIntent pi = intent.getParcelableExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try { pi.send(); } catch (PendingIntent.CanceledException ignored) { }
                    }
                }

                // Read before the removal below, since removing the URL would make isPending
                // false. Downloads of the current file always count, because they were started by
                // enqueueDownload, which raised the counter.
                boolean hasPending = isCurrent || isPending(url);
                if (pendingUrls != null) {
                    pendingUrls.remove(url);
                    if (pendingUrls.isEmpty()) pendingUrls = null;
                }

                broadcastDownloaded(url, path);
                // Example: two downloads raise the counter to 2. The first DOWNLOADED lowers it to
                // 1 and keeps the notification; the second lowers it to 0, saves if changed, and
                // removes the notification.
                if (hasPending) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                // A URL the current map knows that was downloaded for another cache file is also
                // passed to the updater, so that file records it too.
                if (!isCurrent) {
                    startUpdater(responseFileName, url, path, intent);
                }
                return;
            }

            // The byte counts are narrowed to int for setProgress, so counts above
            // Integer.MAX_VALUE wrap; a missing extra defaults to 0.
            if ("com.cyralor.iqro1sampai6lengkapoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || currentMap.contains(url))) {
                    long downloaded = intent.getLongExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.TO_PATH");
                    String fileName = path != null ? fileNameOf(path) : "";

                    Notification n = downloadNotification()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) downloaded, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a new one posted.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
                return;
            }

            if ("com.cyralor.iqro1sampai6lengkapoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || currentMap.contains(url))) {
                    // Only the status changes here; unlike DOWNLOADED and ERROR, no AudioCache
                    // broadcast is sent for a cancelled download.
                    currentMap.setStatus(url, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.cyralor.iqro1sampai6lengkapoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || currentMap.contains(url))) {
                    currentMap.setStatus(url, CacheItem.Status.ERROR);
                    String errorMsg = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        // A non-empty message is forwarded with the URL; otherwise the generic
                        // error with an empty FILE extra is sent.
                        broadcastError(url, errorMsg);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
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
    }

    // -----------------------------------------------------------------------
    // AudioCacheSaverReceiver
    // -----------------------------------------------------------------------

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Each result counts only when its FILENAME matches the save in flight; late or stale
         * results are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;

                // Only a successful save updates lastSaveMillis, so after CANCELLED or ERROR
                // needsSave stays true and a later drain retries.
                lastSaveMillis = System.currentTimeMillis();

                Intent i = new Intent();
                i.setAction("com.cyralor.iqro1sampai6lengkapoffline.AudioCache.broadcast.SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);

                // savingFileName is cleared before the queued load starts; loadCache clears
                // queuedFileName when it matches, and it is emptied again here regardless.
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadCache(queuedFileName);
                    queuedFileName = "";
                }
                return;
            }

            if ("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;
                // A cancelled save is reported with the file name, and the queued load still
                // proceeds.
                broadcastCancelled(filename);
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadCache(queuedFileName);
                    queuedFileName = "";
                }
                return;
            }

            if ("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;
                // Failure is reported only as the generic error with an empty FILE extra; no file
                // name is included.
                broadcastError();
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadCache(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // AudioCacheLoaderReceiver
    // -----------------------------------------------------------------------

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Every branch reads FILENAME; MERGE_AND_DELETE tells apart loads meant to replace the
         * current map from loads meant to be folded into it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.MERGE_AND_DELETE", false);
                    // For a merge load, LOADED is broadcast and the change time stamped only when
                    // mergeCachedFile actually merged.
                    if (mergeAndDelete) {
                        if (mergeCachedFile(filename)) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its file is still the current one; if
                        // the user switched away meanwhile, the result is not applied, but
                        // loadingFileName is still cleared below.
                        if (filename.equals(currentFileName)) {
                            // freeRam true makes switchTo merge the map being replaced into the
                            // map now registered under this name, if they differ.
                            switchTo(filename, true);
                            if (filename.equals(queuedFileName)) queuedFileName = "";
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        if (filename.equals(loadingFileName)) loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILENAME");
                // Only a cancel for the load in flight is reported and clears loadingFileName.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is only flagged as not found; no error is
                // broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported; a plain load's error is reported only
                // when it matches the load in flight.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // AudioCacheUpdaterReceiver
    // -----------------------------------------------------------------------

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Updater replies carry the URL under KEY, the same value startUpdater sent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String indexKey = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.KEY");
                if (indexKey == null || indexKey.length() <= 0) return;

                String filePath = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.PATH");
                if (intent.getBooleanExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.AUTOPLAY", false)) {
                    PendingIntent pi = intent.getParcelableExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try { pi.send(); } catch (PendingIntent.CanceledException ignored) { }
                    }
                }

                // Read before the removal below. Unlike the downloader receiver there is no
                // current-file shortcut, so only keys in pendingUrls lower the counter.
                boolean hasPending = isPending(indexKey);
                if (pendingUrls != null) {
                    pendingUrls.remove(indexKey);
                    if (pendingUrls.isEmpty()) pendingUrls = null;
                }

                // DOWNLOADED is broadcast even when the key was not pending, so listeners also
                // learn about files saved into another cache file.
                broadcastDownloaded(indexKey, filePath);
                if (hasPending) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String indexKey = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.KEY");
                if (indexKey == null || indexKey.length() <= 0) return;
                // Cancels for keys that are not pending are ignored entirely.
                if (isPending(indexKey)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(indexKey);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String indexKey = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.KEY");
                // Updater errors are not broadcast; they only settle the pending entry and the
                // counter.
                if (indexKey != null && indexKey.length() > 0 && isPending(indexKey)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(indexKey);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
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

    // -----------------------------------------------------------------------
    // Cache operations
    // -----------------------------------------------------------------------

    @Override
    public final boolean enqueueDownload(String from, boolean overwrite,
                                         boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already in flight returns true without a second download. This runs before the
        // null check; isPending(null) is false.
        if (isPending(from)) return true;

        // Without a current map or a non-empty URL nothing can be queued, so false is returned.
        if (currentMap == null || from == null || from.length() <= 0) return false;

        // Unless overwrite is set, a recorded file that still exists on disk short-circuits with
        // READY and ALREADY_IN_CACHE. A recorded path whose file is gone falls through to a fresh
        // download.
        if (!overwrite && currentMap.hasFile(from)) {
            String path = currentMap.getFilePath(from);
            if (new File(path).exists()) {
                currentMap.setStatus(from, CacheItem.Status.READY);
                broadcastAlreadyInCache(from, path);
                return true;
            }
        }

        // Checked before the counter is raised, so a refused request leaves activeDownloads and
        // the notification unchanged.
        if (!ConnectivityChecker.isConnected()) return false;

        // Raises activeDownloads and shows the notification with empty text; the PROGRESS
        // broadcast later fills in the file name.
        startForegroundNotification(
                downloadNotification().setContentText("").build());
        currentMap.setStatus(from, CacheItem.Status.QUEUED);
        // The mkdirs result is ignored; a directory that already exists is fine.
        new File(currentMap.getDirectory()).mkdirs();
        // The path is created and stored in the map first, so TO_PATH below is read back from the
        // map.
        String filePath = currentMap.createFilePath(from);
        currentMap.setFilePath(from, filePath);
        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FROM_URI", from);
        i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.TO_PATH", currentMap.getFilePath(from));
        i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.AUTOPLAY", autoplay);
        i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
        i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.OVERWRITE", false);
        ArrayList<String> unaccepted = new ArrayList<>();
        unaccepted.add("text/html");
        i.putStringArrayListExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.UNACCEPTABLE_MIME_TYPES", unaccepted);

        startService(i);
        // Tracked only after the downloader is started; the early isPending check above relies on
        // this entry.
        trackPending(from);

        return true;
    }

    /**
     * Saves the current map under any given name, not only currentFileName.
     */
    final void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * A null or empty name, or one already loading, is ignored; the loader replies through
     * broadcasts handled by AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFileName)) return;

        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(i);
        if (filename.equals(queuedFileName)) queuedFileName = "";
    }

    /**
     * With no map registered under the name, an empty map is created, registered and made current,
     * and a load is started. LOADED later calls this again with freeRam true, which picks up
     * whatever map is then registered. With a map already registered, it is made current at once.
     */
    final void switchTo(String filename, boolean freeRam) {
        AudioCacheMap map = findMap(filename);
        if (map == null) {
            // In this branch the previous current map is replaced without merging; its registry
            // entry, if any, stays under its old name.
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentMap.statusListener = mapStatusListener;
            registerMap(filename, currentMap);
            loadCache(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = mapStatusListener;
            // Only with freeRam does the target map absorb the entries of the map being replaced.
            if (freeRam && currentMap != null && map != currentMap)
                map.mergeFrom(currentMap);
            currentMap = map;
        }
        currentFileName = filename;
    }

    @Override
    public final boolean download(String from) { return enqueueDownload(from, false, false, null); }

    /**
     * Returns true as soon as the current map has a file for the URL; the outcome of the
     * asynchronous delete arrives later as DELETED or ERROR.
     */
    @Override
    public final boolean deleteCached(String from) {
        if (currentMap == null) return false;
        if (from == null || from.length() <= 0) return false;

        if (!currentMap.hasFile(from)) return false;

        String path = currentMap.getFilePath(from);
        // With an empty stored path it still returns true, but the pin and status are left as they
        // are.
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override public void onComplete(boolean success) {
                        // On success the pin is cleared and the status reset to READY, so a later
                        // enqueueDownload downloads the file again.
                        if (success) {
                            currentMap.setPinned(from, false);
                            currentMap.setStatus(from, CacheItem.Status.READY);
                            broadcastDeleted(from, path);
                        } else {
                            broadcastError(from, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // The file is already gone, so the map is reset directly and no DELETED broadcast
                // is sent.
                currentMap.setPinned(from, false);
                currentMap.setStatus(from, CacheItem.Status.READY);
            }
        }
        return true;
    }

    @Override
    public final CacheItem getItem(String from) {
        // Without a map, a CacheItem.empty() result is returned instead of null.
        return currentMap != null ? currentMap.getItem(from) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String from) { return currentMap != null && currentMap.contains(from); }

    @Override
    public final boolean isDownloaded(String from) {
        return currentMap != null && currentMap.hasFile(from);
    }

    @Override
    public final String getFilePath(String from) {
        return currentMap != null ? currentMap.getFilePath(from) : "";
    }

    @Override
    public final String getFileNameFor(String from) {
        return currentMap != null ? currentMap.getFileName(from) : "";
    }

    @Override
    public final void setStatus(String from, CacheItem.Status status) {
        if (currentMap != null) currentMap.setStatus(from, status);
    }

    @Override
    public final void setProgress(String from, int progress) {
        if (currentMap != null) currentMap.setProgress(from, progress);
    }

    @Override
    public final void setItemStatus(String from, int progress, CacheItem.Status status) {
        if (currentMap != null) currentMap.setItemStatus(from, progress, status);
    }

    final boolean isPending(String url) {
        // Null-safe for both the set and the URL.
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    @Override
    public final void setPinned(String from, boolean pinned) {
        if (currentMap != null) currentMap.setPinned(from, pinned);
    }

    @Override
    public final String currentDirectory() {
        return currentMap != null ? currentMap.getDirectory() : "";
    }

    // -----------------------------------------------------------------------
    // Broadcasts
    // -----------------------------------------------------------------------

    final void broadcastLoaded(String filename) {
        // Each outgoing intent carries CATEGORY_DEFAULT. An IntentFilter matches only if it lists
        // every category of the intent, so listeners must add this category, as the filters in
        // onCreate do.
        Intent i = new Intent();
        i.setAction("com.cyralor.iqro1sampai6lengkapoffline.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String from, String to) {
        Intent i = new Intent();
        i.setAction("com.cyralor.iqro1sampai6lengkapoffline.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FROM_URI", from);
        i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent i = new Intent();
        i.setAction("com.cyralor.iqro1sampai6lengkapoffline.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FROM_URI", from);
        i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Generic error sent with an empty FILE and no ERROR_MESSAGE, used where no URL or reason is
     * known.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.cyralor.iqro1sampai6lengkapoffline.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries both the reason text and the URL or file the error concerns.
     */
    final void broadcastError(String url, String reason) {
        Intent i = new Intent();
        i.setAction("com.cyralor.iqro1sampai6lengkapoffline.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.ERROR_MESSAGE", reason);
        i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILE", url);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.cyralor.iqro1sampai6lengkapoffline.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    // -----------------------------------------------------------------------
    // Android Service lifecycle
    // -----------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Wraps this service in a LocalBinder so bound callers can reach the AudioCacheApi
        // methods.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O. This one is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Both null and the shared EMPTY_MAP are replaced by a new map, so the current map can
        // always be written to.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP)
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        // Attached after the check above, so it lands on whichever map is current, new or kept.
        currentMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyralor.iqro1sampai6lengkapoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyralor.iqro1sampai6lengkapoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyralor.iqro1sampai6lengkapoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyralor.iqro1sampai6lengkapoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyralor.iqro1sampai6lengkapoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Each load or save state is reset together with its receiver's registration.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyralor.iqro1sampai6lengkapoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no more results reach a service that is shutting
        // down.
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

        // This save runs after the saver receiver is gone, so its SAVED broadcast is not observed
        // here.
        saveIfChanged();

        // The map may still sit in the static registry, so its listeners are detached to stop it
        // calling back into this destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only ensures the service is running and that onCreate has registered the
        // receivers.
        if (action.equals("com.cyralor.iqro1sampai6lengkapoffline.AudioCache.action.START")) {
            // Nothing to do beyond having the service running.
        } else if (action.equals("com.cyralor.iqro1sampai6lengkapoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; if both are empty,
            // saveCache receives an empty name and startSaver does nothing.
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when needsSave is true; otherwise it always
            // runs.
            if (!onlyIfChanged || needsSave()) saveCache(filename);
        } else if (action.equals("com.cyralor.iqro1sampai6lengkapoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // Switches to the file: its map is registered and loaded, and LOADED applies it.
            if (filename != null && filename.length() > 0) switchTo(filename, false);
        } else if (action.equals("com.cyralor.iqro1sampai6lengkapoffline.AudioCache.action.SET_ITEM")) {
            // Ignored.
        } else if (action.equals("com.cyralor.iqro1sampai6lengkapoffline.AudioCache.action.DOWNLOAD")) {
            // The command result is ignored; outcomes reach listeners through the AudioCache
            // broadcasts.
            enqueueDownload(
                    intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.cyralor.iqro1sampai6lengkapoffline.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FROM_URI"));
        }

        // The system will not recreate the service after killing it, unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }
}
