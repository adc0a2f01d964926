/*
 * AudioCacheMap.setState calls it only when the state actually differs.
 */
package com.Evlavel.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Told of every state change of a cache item.
 */
public interface StatusListener
{
    void onStatusChanged(String fromUri, CacheItem.State status);
}
