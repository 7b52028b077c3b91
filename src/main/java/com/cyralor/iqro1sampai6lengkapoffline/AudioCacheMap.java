package com.cyralor.iqro1sampai6lengkapoffline;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The url -> CacheItem map of one cache file. It holds at most size items: to make room, the
 * least recently used unpinned item is dropped and its file deleted, the outcome going to
 * deleteListener. Cache files hold the map in the format of writeTo and readFrom.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String url, String path, boolean success);
    }

    /**
     * Stands for "no map yet"; it never gets listeners.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;

    private final int size;
    /** In access order: the first entry is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String url) { return items.containsKey(url); }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /** Whether a file path is recorded for the url. */
    public boolean hasFile(String url) { return getFilePath(url).length() > 0; }

    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    /** The file name part of the url's path. */
    public String getFileName(String url) { return AudioCacheService.fileNameOf(getFilePath(url)); }

    /** The folder that downloads go to: the app's folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
    }

    /**
     * A path in getDirectory() for the url: the url's last path segment with unsafe characters
     * replaced, after the url's hash, so that urls ending in the same name get their own files.
     */
    public String createFilePath(String url) {
        String name = url.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    public synchronized void setFilePath(String url, String path) { item(url).path = path; }

    public synchronized void setStatus(String url, CacheItem.Status status) { setItemStatus(url, item(url).progress, status); }

    public synchronized void setProgress(String url, int progress) { item(url).progress = progress; }

    public synchronized void setItemStatus(String url, int progress, CacheItem.Status status) {
        CacheItem item = item(url);
        item.progress = progress;
        item.status = status;
        if (statusListener != null) statusListener.onStatusChanged(url, status);
    }

    public synchronized void setPinned(String url, boolean pinned) { item(url).pinned = pinned; }

    /** Other's entries come in, replacing this map's entries for the same urls. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
        trim(size);
    }

    /** Writes the items, least recently used first, as readFrom reads them. */
    public synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            data.writeUTF(e.getKey());
            data.writeUTF(e.getValue().path);
            data.writeUTF(e.getValue().status.name());
            data.writeInt(e.getValue().progress);
            data.writeBoolean(e.getValue().pinned);
        }
        data.flush();
    }

    /** Reads a map that writeTo wrote; an unknown status is an IllegalArgumentException. */
    public static AudioCacheMap readFrom(InputStream in, int size) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        AudioCacheMap map = new AudioCacheMap(size, null);
        for (int n = data.readInt(); n > 0; n--) {
            CacheItem item = map.item(data.readUTF());
            item.path = data.readUTF();
            item.status = CacheItem.Status.valueOf(data.readUTF());
            item.progress = data.readInt();
            item.pinned = data.readBoolean();
        }
        return map;
    }

    /** The url's item, created, after making room for it, when absent. */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            trim(size - 1);
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /** Drops least recently used unpinned items until at most max are left. */
    private void trim(int max) {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > max && it.hasNext()) {
            Map.Entry<String, CacheItem> e = it.next();
            if (e.getValue().pinned) continue;
            it.remove();
            final String url = e.getKey();
            final String path = e.getValue().path;
            if (path.length() > 0 && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override public void onComplete(boolean success) {
                        if (deleteListener != null) deleteListener.onDeleted(url, path, success);
                    }
                }).execute(path);
            }
        }
    }
}
