package com.cyralor.iqro1sampai6lengkapoffline;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. AudioCacheService implements it and hands
 * itself out through LocalBinder. Urls are the cache keys.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of an item, with the item's url.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    boolean enqueueDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String from);

    boolean deleteCached(String from);

    CacheItem getItem(String from);

    boolean hasItem(String from);

    boolean isDownloaded(String from);

    String getFilePath(String from);

    String getFileNameFor(String from);

    void setStatus(String from, CacheItem.Status status);

    void setProgress(String from, int progress);

    void setItemStatus(String from, int progress, CacheItem.Status status);

    void setPinned(String from, boolean pinned);

    String currentDirectory();
}
