/*
 * Serializes the map that AudioCacheService has registered under the request's file name through
 * HelperService.write, replacing that private file. It is a foreground helper, so HelperService
 * posts its notification before the write starts.
 */
package com.Evlavel.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;

/**
 * Writes the registered cache EXTRA_FILENAME to the app's private file of that name: SAVED, or
 * ERROR when there is no such cache or the write failed.
 */
public class AudioCacheSaver extends HelperService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver", true);
    }

    @Override
    Intent handle(Intent request) throws Exception
    {
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            return answer("ERROR", request);
        }
        write(this, filename, cache);
        return answer("SAVED", request);
    }
}
