/*
 * Each test starts a local HttpServer and a fresh AudioCacheService through AudioCacheStart. It
 * drives the service with step strings, pumps the host until the expected broadcasts arrive, then
 * checks items, files and broadcast extras. The server's handler decides the answer from the path:
 * /slow is held on a latch, /missing gets 404, .html is sent as text/html, and every body is the
 * path repeated. AudioCacheStart's shared list of broadcasts and running helpers comes in by
 * static import and is cleared by create.
 */
package com.Evlavel.Sounds.Notification.Effects.Music.Ringtones;

import static com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheService.*;
import static com.Evlavel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job of AudioCacheService, driven through the host of AudioCacheStart, against audio files
 * served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private HttpServer server;
    // Holds the answers for /slow... until released
    private final CountDownLatch slow = new CountDownLatch(1);
    private Application app;
    private AudioCacheService audioCache;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                // Other paths wait zero seconds, so only /slow paths are held, for at most 20
                // seconds, until the latch is counted down.
                slow.await(path.startsWith("/slow") ? 20 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = body(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A 404 still carries a body; FileDownloader fails on the status before reading it.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        audioCache = create();
        // Every test begins from a started service, as a run with the default steps does.
        step("START");
    }

    @After
    public void tearDown() throws Exception
    {
        // Releasing the latch first lets a held /slow handler finish, so stop does not wait on it.
        // destroy clears the static caches, so the next test starts empty.
        slow.countDown();
        server.stop(0);
        destroy();
    }

    private static byte[] body(String path)
    {
        // A path such as /a.mp3 has 6 characters and gives 120000 bytes, more than one 64 KiB
        // read, so a download sends more than one PROGRESS.
        return path.repeat(20000).getBytes();
    }

    private String url(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static List<Intent> sent(String action)
    {
        // Matching on the action is exact, and the app's sending order is kept, so get(0) is the
        // earliest.
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    // Runs the host until the app has sent the broadcast so many times
    private static void await(String action, int times) throws Exception
    {
        for (long start = System.currentTimeMillis(); sent(action).size() < times; ) {
            pump();
            // Fails with the action as its message once 20 seconds pass without enough broadcasts.
            assertTrue(action, System.currentTimeMillis() - start < 20000);
        }
    }

    @Test
    public void startMakesTheChannelAndListensToTheHelpers() throws Exception
    {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // START in setUp has already made the channel.
        assertEquals("Audio downloads", notifications.getNotificationChannel(NOTIFICATION_CHANNEL).getName().toString());
        Intent downloading = new Intent(AudioCacheStart.PACKAGE + ".FileDownloader.broadcast.DOWNLOADING");
        downloading.putExtra(EXTRA_FROM_URI, url("a.mp3")).putExtra(EXTRA_AUDIO_CACHE_FILENAME, "");
        // Plays a FileDownloader answer without any download. The test expects the service to mark
        // the item DOWNLOADING and pass the event on as BROADCAST_DOWNLOADING.
        audioCache.broadcastManager.sendBroadcast(downloading);
        pump();
        assertEquals(CacheItem.State.DOWNLOADING, audioCache.getItem(url("a.mp3")).state);
        assertEquals(1, sent(BROADCAST_DOWNLOADING).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundCallerReadsAndSetsItems() throws Exception
    {
        CacheController controller = ((ServiceBinder<CacheController>)audioCache.onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        controller.setStatusListener((fromUri, status) -> heard.add(fromUri + " " + status));
        String uri = url("a.mp3");
        assertFalse(controller.hasItem(uri));
        // getItem of an unknown URI returns a READY default without adding it.
        assertEquals(CacheItem.State.READY, controller.getItem(uri).state);

        controller.setItemProgressAndState(uri, 10, CacheItem.State.QUEUED);
        // Pinning leaves the state unchanged, so the listener hears only QUEUED.
        controller.setItemPinned(uri, true);
        pump();
        assertTrue(controller.hasItem(uri));
        assertTrue(controller.isCached(uri));
        assertEquals(10, controller.getItem(uri).progress);
        assertEquals(List.of(uri + " QUEUED"), heard);
        Intent change = sent(BROADCAST_STATUS_CHANGE).get(0);
        assertEquals(uri, change.getStringExtra(EXTRA_FILE));
        assertEquals("QUEUED", change.getStringExtra(EXTRA_STATUS));
        // The file path is the cache directory plus the URI's last segment.
        assertEquals(new File(controller.getCacheDirectory(), "a.mp3").getPath(), controller.getFilePath(uri));
    }

    @Test
    public void setItemByIntent() throws Exception
    {
        // step sends the URI as EXTRA_FROM_URI and ERROR as EXTRA_STATUS.
        step("SET_ITEM " + url("a.mp3") + " ERROR");
        assertEquals(CacheItem.State.ERROR, audioCache.getItem(url("a.mp3")).state);
    }

    @Test
    public void theLeastRecentlyUsedItemIsPushedOutWithItsFile() throws Exception
    {
        File older = new File(audioCache.getFilePath(url("older.mp3")));
        File used = new File(audioCache.getFilePath(url("used.mp3")));
        older.getParentFile().mkdirs();
        assertTrue(used.createNewFile() && older.createNewFile());
        audioCache.setItemPinned(url("used.mp3"), true);
        audioCache.setItemPinned(url("older.mp3"), true);
        // With access order, this get makes used.mp3 the most recent, so older.mp3 is the eldest
        // even though it was pinned later.
        audioCache.getItem(url("used.mp3"));
        // Two items plus DEFAULT_CACHE_SIZE - 1 fillers bring the count to DEFAULT_CACHE_SIZE + 1.
        // The test expects the last filler to push out older.mp3 alone.
        for (int i = 2; i <= DEFAULT_CACHE_SIZE; i++) {
            audioCache.setItemPinned(url("filler" + i), false);
        }
        // The file is deleted in the background, so the test waits for the report.
        await(BROADCAST_DELETED, 1);
        assertEquals(older.getPath(), sent(BROADCAST_DELETED).get(0).getStringExtra(EXTRA_TO_PATH));
        assertFalse(older.exists() || audioCache.hasItem(url("older.mp3")));
        assertTrue(used.exists() && audioCache.isCached(url("used.mp3")));
    }

    @Test
    public void downloadFetchesTheFileOnce() throws Exception
    {
        step("DOWNLOAD " + url("a.mp3"));
        finish();
        String path = sent(BROADCAST_DOWNLOADED).get(0).getStringExtra(EXTRA_TO_PATH);
        // The file must hold exactly what the server sent for /a.mp3.
        assertArrayEquals(body("/a.mp3"), Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.State.DOWNLOADED, audioCache.getItem(url("a.mp3")).state);
        assertTrue(audioCache.isCached(url("a.mp3")));

        // A second download of a cached URI is answered from the cache, without a second
        // DOWNLOADED.
        step("DOWNLOAD " + url("a.mp3"));
        pump();
        assertEquals(path, sent(BROADCAST_ALREADY_IN_CACHE).get(0).getStringExtra(EXTRA_TO_PATH));
        assertEquals(1, sent(BROADCAST_DOWNLOADED).size());
        // Once nothing is left to do, the service has left the foreground.
        assertTrue(shadowOf(audioCache).isForegroundStopped());
    }

    @Test
    public void failedDownloadsKeepNoFile() throws Exception
    {
        int closedPort;
        // Opening and closing a server socket yields a port with nothing listening, so the third
        // URI fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String[] uris = { url("page.html"), url("missing.mp3"), "http://127.0.0.1:" + closedPort + "/a.mp3" };
        for (String uri : uris) {
            step("DOWNLOAD " + uri);
            finish();
            // The three failures are a refused content type, an HTTP 404 and a refused connection.
            // Each ends in ERROR with no file.
            assertEquals(CacheItem.State.ERROR, audioCache.getItem(uri).state);
            assertFalse(new File(audioCache.getFilePath(uri)).exists());
        }
        List<Intent> errors = sent(BROADCAST_ERROR);
        assertEquals(3, errors.size());
        assertEquals(uris[0], errors.get(0).getStringExtra(EXTRA_FILE));
        // These messages come from FileDownloader's IOException text, passed on by HelperService.
        assertTrue(errors.get(0).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
        assertTrue(shadowOf(audioCache).isForegroundStopped());
    }

    @Test
    public void aDownloaderStoppedBeforeItEndsAnswersCancelled() throws Exception
    {
        step("DOWNLOAD " + url("slow.mp3"));
        pump();
        // The /slow response is held, so the downloader is still waiting when it is destroyed.
        // Releasing the response afterwards lets handle see stopped and end without a file.
        running.get(FileDownloader.class.getName()).destroy();
        slow.countDown();
        await(AudioCacheStart.PACKAGE + ".FileDownloader.broadcast.CANCELLED", 1);
        assertEquals(CacheItem.State.CANCELLED, audioCache.getItem(url("slow.mp3")).state);
        assertFalse(new File(audioCache.getFilePath(url("slow.mp3"))).exists());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItem() throws Exception
    {
        step("DOWNLOAD " + url("a.mp3"));
        finish();
        step("DELETE " + url("a.mp3"));
        await(BROADCAST_DELETED, 1);
        String path = sent(BROADCAST_DELETED).get(0).getStringExtra(EXTRA_TO_PATH);
        assertFalse(new File(path).exists());
        // The item stays, back to READY and unpinned.
        assertEquals(CacheItem.State.READY, audioCache.getItem(url("a.mp3")).state);
        assertFalse(audioCache.isCached(url("a.mp3")));
    }

    @Test
    public void aFailedDeleteSendsTheErrorAndANeverDownloadedItemNothing() throws Exception
    {
        String uri = url("b.mp3");
        File file = new File(audioCache.getFilePath(uri));
        // A non-empty directory at the file's path makes File.delete fail.
        assertTrue(new File(file, "inside").mkdirs());
        audioCache.setItemPinned(uri, true);
        step("DELETE " + uri);
        // never.mp3 has no file. Neither delete may produce a DELETED broadcast.
        step("DELETE " + url("never.mp3"));
        await(BROADCAST_ERROR, 1);
        assertEquals("Unable to delete file " + file.getPath(), sent(BROADCAST_ERROR).get(0).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertTrue(sent(BROADCAST_DELETED).isEmpty());
    }

    @Test
    public void saveWritesTheCacheFileAndALoadWaitsForIt() throws Exception
    {
        step("LOAD_CACHE one.cache");
        finish();
        // one.cache does not exist yet, so the load gives one error, yet one.cache is the name the
        // later save writes.
        assertEquals(1, sent(BROADCAST_ERROR).size());
        step("SET_ITEM " + url("a.mp3") + " QUEUED");
        // Without an argument, SAVE_CACHE writes the active file, one.cache.
        step("SAVE_CACHE");
        finish();
        assertEquals("one.cache", sent(BROADCAST_SAVED).get(0).getStringExtra(EXTRA_FILENAME));
        assertTrue(new File(app.getFilesDir(), "one.cache").exists());

        Intent unchanged = new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true);
        // With nothing changed since the save, EXTRA_ONLY_IF_CHANGED must start no
        // AudioCacheSaver.
        AudioCacheStart.service.withIntent(unchanged).startCommand(0, 99);
        assertNull(shadowOf(app).peekNextStartedService());

        step("SAVE_CACHE");
        step("LOAD_CACHE");
        finish();
        // The load, queued right after the save, is answered only after the save, so it reads the
        // written file.
        assertTrue(broadcasts.indexOf(sent(BROADCAST_SAVED).get(1)) < broadcasts.indexOf(sent(BROADCAST_LOADED).get(0)));
    }

    @Test
    public void loadReadsTheCacheFileAndSwitchesBetweenFiles() throws Exception
    {
        step("LOAD_CACHE one.cache");
        step("DOWNLOAD " + url("a.mp3"));
        finish();
        assertTrue(new File(app.getFilesDir(), "one.cache").exists());
        // A new process has only the file
        destroy();
        audioCache = create();
        step("LOAD_CACHE one.cache");
        finish();
        assertEquals("one.cache", sent(BROADCAST_LOADED).get(0).getStringExtra(EXTRA_FILENAME));
        // The reloaded map still marks a.mp3 as cached.
        assertTrue(audioCache.isCached(url("a.mp3")));

        // Switching files swaps the whole map. Back on one.cache, a.mp3 is found cached, and
        // b.mp3, downloaded while two.cache was active, is absent.
        step("LOAD_CACHE two.cache");
        step("DOWNLOAD " + url("b.mp3"));
        finish();
        step("LOAD_CACHE one.cache");
        step("DOWNLOAD " + url("a.mp3"));
        pump();
        assertEquals(1, sent(BROADCAST_ALREADY_IN_CACHE).size());
        assertFalse(audioCache.hasItem(url("b.mp3")));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIn() throws Exception
    {
        step("LOAD_CACHE two.cache");
        step("SET_ITEM " + url("b.mp3") + " QUEUED");
        step("SAVE_CACHE");
        step("LOAD_CACHE one.cache");
        step("SET_ITEM " + url("a.mp3") + " QUEUED");
        finish();
        for (String source : new String[] { "two.cache", "three.cache" }) {
            // Starts AudioCacheLoader with the merge flag directly, as an outside caller would.
            // three.cache never exists.
            step("MERGE_AND_DELETE " + source);
            finish();
            assertTrue(isMarkedNotFound(app, source));
        }
        // Both the active a.mp3 and the merged b.mp3 are present, and the merged file is gone.
        assertTrue(audioCache.hasItem(url("a.mp3")) && audioCache.hasItem(url("b.mp3")));
        assertFalse(new File(app.getFilesDir(), "two.cache").exists());
        assertEquals("two.cache", sent(BROADCAST_LOADED).get(0).getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void aDownloadFinishedAfterASwitchGoesToItsOwnCacheFile() throws Exception
    {
        step("LOAD_CACHE one.cache");
        finish();
        // The autoplay PendingIntent is a broadcast with action play, checked at the end.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        Intent download =
            new Intent(ACTION_DOWNLOAD)
                .putExtra(EXTRA_FROM_URI, url("slow.mp3"))
                .putExtra(EXTRA_AUTOPLAY, true)
                .putExtra(EXTRA_AUTOPLAY_INTENT, autoplay);
        // Sent directly because step cannot add the autoplay extras. The /slow response stays
        // held.
        AudioCacheStart.service.withIntent(download).startCommand(0, 99);
        step("LOAD_CACHE two.cache");
        // The two loads of files not yet written give two errors, so the switch to two.cache is
        // done while the download still waits.
        await(BROADCAST_ERROR, 2);
        slow.countDown();
        finish();
        assertEquals(url("slow.mp3"), sent(BROADCAST_DOWNLOADED).get(0).getStringExtra(EXTRA_FROM_URI));
        // The finished download is recorded in one.cache, the file active when it started, not in
        // two.cache.
        AudioCacheMap one = HelperService.read(app, "one.cache");
        assertTrue(one.isCached(url("slow.mp3")));
        assertEquals(CacheItem.State.DOWNLOADED, one.getItem(url("slow.mp3")).state);
        // The autoplay intent fired once the download ended.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
