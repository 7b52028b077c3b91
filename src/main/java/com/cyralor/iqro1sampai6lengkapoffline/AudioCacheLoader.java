package com.cyralor.iqro1sampai6lengkapoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map and registers it with AudioCacheService
 * under that name. Broadcasts AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR, or
 * CANCELLED when the service is stopped before the map is registered, each with the start
 * intent's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean stopped;

    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FILENAME");
        String action;
        if (!getFileStreamPath(filename).exists()) {
            action = "com.cyralor.iqro1sampai6lengkapoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else try (InputStream in = openFileInput(filename)) {
            AudioCacheMap map = AudioCacheMap.readFrom(in, AudioCacheService.defaultCacheSize());
            if (stopped) {
                action = "com.cyralor.iqro1sampai6lengkapoffline.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
                action = "com.cyralor.iqro1sampai6lengkapoffline.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (IOException | RuntimeException e) {
            action = "com.cyralor.iqro1sampai6lengkapoffline.AudioCacheLoader.broadcast.ERROR";
        }
        FileDownloader.broadcast(this, action, intent, null);
    }
}
