/*
 * Serializable so it travels inside a saved AudioCacheMap. A new item starts READY, unpinned, at
 * zero progress, with a non-null temp path.
 */
package com.Evlavel.Sounds.Notification.Effects.Music.Ringtones;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: what is known of the file downloaded from one URI.
 */
public class CacheItem implements Serializable
{
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public State state = State.READY;
    // Bytes downloaded so far
    public int progress;
    // Set once the file is downloaded, cleared when it is deleted
    public boolean pinned;
    public String tempPath = "";

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
