/*
 * create builds the service and registers one receiver for every BROADCAST_ constant, and step
 * turns a word list into a start intent. runOnce plays Android's part: it builds a
 * ServiceController for each service the app starts and delivers the intent. pump repeats runOnce
 * until 300 ms pass idle. finish also drains each helper's own looper and loops until no new start
 * appears. The static fields hold what the tests read by static import, and create and destroy
 * reset them.
 */
package com.Evlavel.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: runs AudioCacheService under Robolectric, which is the host here, and does the
 * host's part only. It sends the service the steps of -Dsteps (an action's last word and its
 * argument, "START; LOAD_CACHE main.cache; DOWNLOAD http://...; SAVE_CACHE; DELETE http://..."),
 * starts each service the app asks for as Android would, runs the main looper, waits while the
 * helpers work, and prints every local broadcast the app sends and the files it leaves.
 * The tests drive the service through the same host. It is not a test itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart
{
    /**
     * step puts it before AudioCache.action.<word>, and describe strips it, with the dot after it,
     * from printed actions.
     */
    static final String PACKAGE = "com.Evlavel.Sounds.Notification.Effects.Music.Ringtones";

    // Every local broadcast the app sent, in order
    static final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Replaced by each create; step delivers the service's intents through it.
     */
    static ServiceController<AudioCacheService> service;

    // The helper services started so far, by class name
    static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static BroadcastReceiver receiver;
    /**
     * Shared by step and runOnce, so every startCommand gets a new, increasing id.
     */
    private static int startId;
    /**
     * Set only by run, so broadcasts are printed there.
     */
    private static boolean verbose;

    @Test
    public void run() throws Exception
    {
        verbose = true;
        AudioCacheService audioCache = create();
        // Steps are separated by semicolons, and the default runs just START. Each step is pumped
        // before the next.
        for (String step : System.getProperty("steps", "START").split(";")) {
            System.out.println("> " + step.trim());
            step(step);
            pump();
        }
        finish();
        // Counted as foreground when a notification was set and the foreground has not been
        // stopped.
        boolean foreground = !shadowOf(audioCache).isForegroundStopped() && shadowOf(audioCache).getLastForegroundNotification() != null;
        System.out.println("AudioCacheService is running" + (foreground ? " in the foreground" : "") + "; active cache \"" + audioCache.currentFileName + "\"");
        // The map iterates in access order, so items print least recently used first.
        for (Map.Entry<String, CacheItem> item : audioCache.cache.entrySet()) {
            System.out.println("  item " + item.getKey() + " " + item.getValue().state + (item.getValue().pinned ? " cached" : ""));
        }
        Application app = RuntimeEnvironment.getApplication();
        for (File folder : new File[] { app.getFilesDir(), app.getCacheDir() }) {
            try (Stream<Path> files = Files.walk(folder.toPath())) {
                files.filter(Files::isRegularFile).forEach(file -> System.out.println("  file " + file + " " + file.toFile().length() + " bytes"));
            }
        }
    }

    // Creates AudioCacheService as Android does on its first start, and listens to the app's broadcasts
    static AudioCacheService create() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // As Android does, java.io.tmpdir is the app's cache folder
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        broadcasts.clear();
        running.clear();
        service = Robolectric.buildService(AudioCacheService.class).create();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each declared field whose name contains BROADCAST_ is read as a static String action, so
        // a new broadcast constant is caught without changing this code.
        for (Field field : AudioCacheService.class.getDeclaredFields()) {
            if (field.getName().contains("BROADCAST_")) {
                field.setAccessible(true);
                filter.addAction((String)field.get(null));
            }
        }
        receiver =
            new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    broadcasts.add(intent);
                    if (verbose) {
                        System.out.println("  " + describe(intent));
                    }
                }
            };
        // Registered on the application's LocalBroadcastManager, the instance HelperService.send
        // and the service use.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return service.get();
    }

    // Ends the service and forgets what it left in memory, as when the app's process ends
    static void destroy() throws Exception
    {
        service.destroy();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        // The static caches field outlives the service object. Setting it to null makes the next
        // create start as a new process would.
        Field caches = AudioCacheService.class.getDeclaredField("caches");
        caches.setAccessible(true);
        caches.set(null, null);
    }

    // Sends the service one step: "DOWNLOAD http://...", "LOAD_CACHE one.cache", "SET_ITEM http://... ERROR";
    // "MERGE_AND_DELETE two.cache" is a caller starting AudioCacheLoader to fold that file in
    static void step(String step)
    {
        String[] words = step.trim().split("\\s+");
        // MERGE_AND_DELETE bypasses AudioCacheService: the Loader waits in the queue of started
        // services until runOnce builds it.
        if (words[0].equals("MERGE_AND_DELETE")) {
            Application app = RuntimeEnvironment.getApplication();
            app.startService(
                new Intent(app, AudioCacheLoader.class)
                    .putExtra(AudioCacheService.EXTRA_FILENAME, words[1])
                    .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true)
            );
            return;
        }
        Intent intent = new Intent(PACKAGE + ".AudioCache.action." + words[0]);
        if (words.length > 1) {
            // The second word is EXTRA_FILENAME for LOAD_CACHE and SAVE_CACHE and EXTRA_FROM_URI
            // otherwise, so SET_ITEM <uri> ERROR yields a URI and a status.
            intent.putExtra(words[0].endsWith("_CACHE") ? AudioCacheService.EXTRA_FILENAME : AudioCacheService.EXTRA_FROM_URI, words[1]);
        }
        if (words.length > 2) {
            intent.putExtra(AudioCacheService.EXTRA_STATUS, words[2]);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    // Starts the services the app asked for and runs the main looper until nothing happens for a while
    static void pump() throws Exception
    {
        // The quiet timer restarts on any work, so with work at 0 and 100 ms the loop ends near
        // 400 ms, sleeping 5 ms a round.
        for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 300; Thread.sleep(5)) {
            if (runOnce()) {
                quiet = System.currentTimeMillis();
            }
        }
    }

    // Waits until every helper has done its work
    static void finish() throws Exception
    {
        // A helper's answer can make the service start another helper, so the loop repeats until
        // runOnce finds nothing new.
        do {
            pump();
            // Each helper works on the looper of its IntentService
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            for (ServiceController<? extends Service> helper : running.values()) {
                // Idling each helper's own looper runs its queued requests, which pump alone does
                // not reach.
                shadowOf((Looper)looper.get(helper.get())).idle();
            }
        } while (runOnce());
    }

    private static boolean runOnce() throws Exception
    {
        boolean worked = false;
        Application app = RuntimeEnvironment.getApplication();
        // Drains, in order, every service start Robolectric recorded for the application.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; worked = true) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            // Keeps one controller per class, as Android keeps one instance of a running service,
            // so a later start reaches the same instance.
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // Then runs the main looper's pending tasks, such as broadcast deliveries and FileDeleter
        // results.
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            worked = true;
        }
        return worked;
    }

    private static String describe(Intent intent)
    {
        StringBuilder line = new StringBuilder(intent.getAction().substring(PACKAGE.length() + 1));
        Bundle extras = intent.getExtras();
        // Keys are shortened to the text after their last dot.
        for (String key : (extras != null ? extras.keySet() : new ArrayList<String>())) {
            line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
        }
        Notification notification =
            shadowOf((NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // For PROGRESS answers, it also shows the download notification's text and progress when
        // one is posted.
        if (intent.getAction().endsWith("PROGRESS") && notification != null) {
            line.append(" | notification ").append(notification.extras.get(Notification.EXTRA_TEXT)).append(' ')
                .append(notification.extras.getInt(Notification.EXTRA_PROGRESS)).append('/')
                .append(notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        return line.toString();
    }
}
