/*
 * Deserializes the named private file through HelperService.read on the helper's worker thread and
 * hands the map to AudioCacheService.registerCache under that same name. Only a missing file is
 * caught here. A failed read or an unexpected class reaches HelperService, which turns it into the
 * error answer.
 */
package com.Evlavel.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the cache file EXTRA_FILENAME from the app's private files and registers its map with
 * AudioCacheService: LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends HelperService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader", false);
    }

    @Override
    Intent handle(Intent request) throws Exception
    {
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            return answer("FILE_NOT_FOUND", request);
        }
        return answer("LOADED", request);
    }
}
