/*
 * Runs on the helper's worker thread. A status of 400 or more, or a refused content type, makes it
 * throw, which HelperService turns into the error answer. Otherwise it streams the body into
 * toPath plus .part and renames that file to toPath. The stopped flag, set when the service is
 * destroyed, is checked before each read, so a destroyed downloader leaves its loop, keeps no file
 * and is answered CANCELLED.
 */
package com.Evlavel.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches EXTRA_FROM_URI with the Accept header EXTRA_ACCEPT_HEADER into EXTRA_TO_PATH:
 * DOWNLOADING, PROGRESS as bytes arrive, then DOWNLOADED; ERROR for an HTTP error, a failed
 * connection or a type in EXTRA_UNACCEPTABLE_MIME_TYPES, and then no file is kept.
 */
public class FileDownloader extends HelperService
{
    public FileDownloader()
    {
        super("FileDownloader", false);
    }

    @Override
    Intent handle(Intent request) throws Exception
    {
        String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        send(answer("DOWNLOADING", request));
        HttpURLConnection connection =
            (HttpURLConnection)new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
        connection.setRequestProperty("Accept", request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
        // getResponseCode performs the request, so a refused connection also throws here.
        if (connection.getResponseCode() >= 400) {
            throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
        }
        String type = connection.getContentType();
        ArrayList<String> unacceptable =
            request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Parameters are dropped before the lookup, so audio/mpeg; charset=x is compared as
        // audio/mpeg.
        if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
            throw new IOException("Unacceptable type " + type);
        }
        // Minus one when the server sends no length. It is passed on unchanged in each PROGRESS
        // answer.
        long total = connection.getContentLengthLong();
        // Written beside the target first, so a failed or stopped download leaves no file
        File part = new File(toPath + ".part");
        try {
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                long downloaded = 0;
                // read returns -1 at the end of the stream. One PROGRESS with the running total
                // goes out per read, so a 120000-byte body sends at least two.
                for (int count; !stopped && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    send(
                        answer("PROGRESS", request)
                            .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, downloaded)
                            .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total)
                    );
                }
            }
            if (!stopped && !part.renameTo(new File(toPath))) {
                throw new IOException("Unable to write " + toPath);
            }
        } finally {
            // After a successful rename the .part file no longer exists and this does nothing.
            // After an error or a stop it removes the partial file.
            part.delete();
        }
        return answer("DOWNLOADED", request);
    }
}
