package com.cyralor.iqro1sampai6lengkapoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file
 * FILENAME. Broadcasts AudioCacheSaver.broadcast.SAVED or ERROR with FILENAME, or CANCELLED when
 * the service is stopped before it writes.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 1;

    private volatile boolean stopped;

    public AudioCacheSaver() { super("AudioCacheSaver"); }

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
        if (intent == null) return;
        String filename = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String action = "com.cyralor.iqro1sampai6lengkapoffline.AudioCacheSaver.broadcast.ERROR";
        if (stopped) {
            action = "com.cyralor.iqro1sampai6lengkapoffline.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
                action = "com.cyralor.iqro1sampai6lengkapoffline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ignored) {
            }
        }
        FileDownloader.broadcast(this, action, intent, null);
    }
}
