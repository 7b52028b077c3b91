package com.cyralor.iqro1sampai6lengkapoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Action SET_DOWNLOADED: records that KEY was downloaded to PATH in the cache file
 * AUDIO_CACHE_FILENAME, in the map registered under that name or else in the file itself, and
 * saves that file. Broadcasts AudioCacheUpdater.broadcast.SAVED or ERROR with the start intent's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or CANCELLED when the service is stopped before
 * it saves.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    private volatile boolean stopped;

    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.cyralor.iqro1sampai6lengkapoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.KEY");
        String action = "com.cyralor.iqro1sampai6lengkapoffline.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null && getFileStreamPath(filename).exists()) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.readFrom(in, AudioCacheService.defaultCacheSize());
                }
            }
            if (map == null) map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.setFilePath(key, intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.PATH"));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (stopped) {
                action = "com.cyralor.iqro1sampai6lengkapoffline.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    map.writeTo(out);
                }
                action = "com.cyralor.iqro1sampai6lengkapoffline.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException | RuntimeException ignored) {
        }
        FileDownloader.broadcast(this, action, intent, null);
    }
}
