/*
 * Keeps one CacheItem per source URI in access order and caps their number. Each put that makes
 * the map larger than maxSize drops the least recently used entry and queues a FileDeleter for its
 * file. The setters all go through item(), so they create an entry on first use and can evict
 * another. Only setState notifies statusListener.
 */
package com.Evlavel.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache by URI, least recently used first. Past its size the least recently
 * used item is pushed out and its file deleted. It is saved with Java serialization, without its
 * listeners.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem>
{
    public interface DeleteListener
    {
        void onDelete(String fromUri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    transient DeleteListener deleteListener;
    transient StatusListener statusListener;
    private final int maxSize;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener)
    {
        // The third argument true makes iteration follow access order, so every get, including
        // those inside getItem and isCached, moves an entry to the most recent end.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
    {
        // Called by put after inserting: with maxSize 3, a fourth distinct URI gives size 4 and
        // the eldest is dropped.
        if (size() <= maxSize) {
            return false;
        }
        final String fromUri = eldest.getKey();
        final String path = getFilePath(fromUri);
        // The entry leaves the map at once by returning true, but its file is deleted later in the
        // background. A URI with no file on disk is dropped without calling deleteListener.
        if (new File(path).exists()) {
            new FileDeleter(
                new FileDeleter.DeleteCallback()
                {
                    @Override
                    public void onDeleted(boolean success)
                    {
                        if (deleteListener != null) {
                            deleteListener.onDelete(fromUri, path, success);
                        }
                    }
                }
            ).execute(path);
        }
        return true;
    }

    // Android points java.io.tmpdir at the app's cache folder
    public String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    public String getFilePath(String fromUri)
    {
        // Only the URI's last path segment names the file, so URIs ending in /x/song.mp3 and
        // /y/song.mp3 both map to song.mp3 in this directory.
        return new File(getDirectory(), Uri.parse(fromUri).getLastPathSegment()).getPath();
    }

    public String newTempPath(String fromUri)
    {
        return new File(getDirectory(), UUID.randomUUID() + ".tmp").getPath();
    }

    public boolean hasItem(String fromUri)
    {
        return containsKey(fromUri);
    }

    public CacheItem getItem(String fromUri)
    {
        CacheItem item = get(fromUri);
        // An unknown URI gets a fresh READY item that is not stored, so hasItem stays false and
        // changes made to that item are lost.
        return (item != null ? item : CacheItem.empty());
    }

    public boolean isCached(String fromUri)
    {
        return getItem(fromUri).pinned;
    }

    public String getTempPath(String fromUri)
    {
        return getItem(fromUri).tempPath;
    }

    public void setState(String fromUri, CacheItem.State state)
    {
        CacheItem item = item(fromUri);
        // Only a real change is reported, so setting the same state twice notifies once.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, state);
            }
        }
    }

    public void setProgress(String fromUri, int downloaded)
    {
        item(fromUri).progress = downloaded;
    }

    public void setProgressAndState(String fromUri, int downloaded, CacheItem.State state)
    {
        // Progress is set first, so a listener that reads the item on the state change already
        // sees the new count.
        setProgress(fromUri, downloaded);
        setState(fromUri, state);
    }

    public void setPinned(String fromUri, boolean pinned)
    {
        item(fromUri).pinned = pinned;
    }

    public void setTempPath(String fromUri, String tempPath)
    {
        item(fromUri).tempPath = tempPath;
    }

    public void mergeFrom(AudioCacheMap other)
    {
        // Entries of the other map replace same-URI entries here, and each insertion may evict
        // one. The CacheItem objects are shared between both maps, not copied.
        putAll(other);
    }

    // The item of the URI, made if there is none
    private CacheItem item(String fromUri)
    {
        CacheItem item = get(fromUri);
        if (item == null) {
            item = new CacheItem();
            put(fromUri, item);
        }
        return item;
    }
}
