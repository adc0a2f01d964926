/*
 * Reached by casting the binder from AudioCacheService.onBind to ServiceBinder and calling
 * getService, as the tests do. Every item method is keyed by the source URI. The tests see the
 * status listener called once for each real state change.
 */
package com.Evlavel.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * What a bound caller can ask of AudioCacheService.
 */
public interface CacheController
{
    String getCacheDirectory();

    boolean downloadWithOptions(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getTempPath(String fromUri);

    void setItemState(String fromUri, CacheItem.State state);

    void setItemProgress(String fromUri, int downloaded);

    void setItemProgressAndState(String fromUri, int downloaded, CacheItem.State state);

    void setItemPinned(String fromUri, boolean pin);

    void setStatusListener(StatusListener listener);
}
