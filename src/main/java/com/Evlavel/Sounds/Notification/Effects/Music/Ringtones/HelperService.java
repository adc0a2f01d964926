/*
 * Subclasses supply handle, which the IntentService worker thread runs one request at a time.
 * onHandleIntent turns its result, or any exception, into a local broadcast through answer and
 * send. onDestroy sets stopped: handlers poll it, and it makes onHandleIntent replace whatever
 * handle returned with CANCELLED. read and write move an AudioCacheMap to and from a private file
 * with Java serialization for the loader, saver and updater.
 */
package com.Evlavel.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The pattern of the four helper services of AudioCacheService. Each request is worked off the
 * main thread and answered by the local broadcast "<class name>.broadcast.<RESULT>", which
 * carries the request's extras. A failed request answers ERROR with EXTRA_ERROR_MESSAGE, and a
 * helper stopped before its work ends answers CANCELLED.
 */
abstract class HelperService extends IntentService
{
    // Id of the notification of a helper started with startForegroundService
    private static final int FOREGROUND_NOTIFICATION = 1;

    private final boolean foreground;
    /**
     * Volatile because onDestroy sets it on the main thread while handle reads it on the worker
     * thread.
     */
    volatile boolean stopped;

    HelperService(String name, boolean foreground)
    {
        super(name);
        this.foreground = foreground;
    }

    // Does the work of one request and gives its answer
    abstract Intent handle(Intent request) throws Exception;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService, so it has to call startForeground at once
        if (foreground) {
            startForeground(
                FOREGROUND_NOTIFICATION,
                new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build()
            );
        }
    }

    @Override
    protected final void onHandleIntent(Intent request)
    {
        Intent done;
        try {
            done = handle(request);
        } catch (Exception e) {
            // e.toString keeps the exception class and message, such as java.io.IOException: HTTP
            // 404 Not Found, which the tests search.
            done = answer("ERROR", request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
        }
        // Checked after handle returns, so even a finished request is reported CANCELLED if the
        // service was destroyed meanwhile.
        send(stopped ? answer("CANCELLED", request) : done);
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }

    final Intent answer(String result, Intent request)
    {
        // getClass gives the concrete helper, so FileDownloader answers with its full class name
        // followed by .broadcast.PROGRESS. Copying the request's extras tells a receiver which URI
        // or file the answer concerns.
        return new Intent(getClass().getName() + ".broadcast." + result).putExtras(request);
    }

    final void send(Intent answer)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    // Cache files are kept in the app's private files
    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException
    {
        // openFileInput throws FileNotFoundException for a file never written, which
        // AudioCacheLoader reports apart from other errors.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        }
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException
    {
        try (ObjectOutputStream out =
                 new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(cache);
        }
    }
}
