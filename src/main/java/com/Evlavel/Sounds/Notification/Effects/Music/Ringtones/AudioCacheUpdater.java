/*
 * Uses the registered map of that name when there is one and otherwise reads it from disk. It then
 * pins the item, sets it DOWNLOADED and writes the whole map back. A missing file makes read
 * throw, so the answer is ERROR and nothing is written.
 */
package com.Evlavel.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;

/**
 * Marks the item EXTRA_KEY downloaded in the cache file EXTRA_AUDIO_CACHE_FILENAME, which is not
 * the active one, and writes that file: SAVED or ERROR.
 */
public class AudioCacheUpdater extends HelperService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater", true);
    }

    @Override
    Intent handle(Intent request) throws Exception
    {
        String filename = request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(AudioCacheService.EXTRA_KEY);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            cache = read(this, filename);
        }
        cache.setPinned(key, true);
        cache.setState(key, CacheItem.State.DOWNLOADED);
        write(this, filename, cache);
        return answer("SAVED", request);
    }
}
