package com.cyralor.iqro1sampai6lengkapoffline;

/**
 * One url's entry in an AudioCacheMap: where its audio file is, how far its download got and
 * whether it is pinned, which keeps it in the map past the map's size.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** The cached file's path; empty while no file is recorded. */
    public String path = "";
    public Status status = Status.READY;
    public int progress;
    public boolean pinned;

    /** The answer for a url that has no entry. */
    public static CacheItem empty() { return new CacheItem(); }
}
