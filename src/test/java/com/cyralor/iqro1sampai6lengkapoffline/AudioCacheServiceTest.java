package com.cyralor.iqro1sampai6lengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String P = "com.cyralor.iqro1sampai6lengkapoffline.";

    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    final List<Intent> received = new ArrayList<>();
    int startId = 1;
    BroadcastReceiver recorder;
    HttpServer server;
    Notification progressNotification;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATUS_CHANGE", "SAVED", "LOADED", "ERROR", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(P + "AudioCache.action.START")).create();
        service = controller.get();
        recorder = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                received.add(intent);
                // The service's receiver, registered first, has just shown the progress.
                if (intent.getAction().endsWith("PROGRESS")) {
                    progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                }
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller.startCommand(0, startId++);
    }

    /** LocalBroadcastManager outlives the test, so its receivers go with the service. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        if (server != null) server.stop(0);
    }

    /** Starts a loopback HTTP server: /html answers text/html, /missing 404, others audio. */
    String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio " + path).repeat(3000).getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.equals("/html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sends an action to the service as a client's startService would. */
    void command(String action, String... extras) {
        Intent i = new Intent(P + "AudioCache.action." + action);
        for (int k = 0; k < extras.length; k += 2) i.putExtra(P + "extra." + extras[k], extras[k + 1]);
        controller.withIntent(i).startCommand(0, startId++);
    }

    /** Plays Android's part: runs each service that was started, until done holds. */
    void pump(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                Robolectric.buildService(cls, next).create().startCommand(0, 1);
            }
        }
    }

    int count(String broadcast) {
        int n = 0;
        for (Intent i : received) if (i.getAction().equals(P + "AudioCache.broadcast." + broadcast)) n++;
        return n;
    }

    Intent last(String broadcast) {
        for (int k = received.size() - 1; k >= 0; k--) {
            if (received.get(k).getAction().equals(P + "AudioCache.broadcast." + broadcast)) return received.get(k);
        }
        return null;
    }

    @Test
    public void startCreatesTheNotificationChannel() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.audio_manager_notification_channel),
                nm.getNotificationChannel("audio_cache").getName().toString());
    }

    @Test
    public void boundClientUsesTheApi() {
        AudioCacheApi api = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        api.setStatus("http://h/a.mp3", CacheItem.Status.QUEUED);
        api.setItemStatus("http://h/b.mp3", 40, CacheItem.Status.DOWNLOADING);
        api.setPinned("http://h/b.mp3", true);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(api.hasItem("http://h/a.mp3"));
        assertFalse(api.hasItem("http://h/c.mp3"));
        assertEquals(CacheItem.Status.QUEUED, api.getItem("http://h/a.mp3").status);
        CacheItem b = api.getItem("http://h/b.mp3");
        assertEquals(40, b.progress);
        assertTrue(b.pinned);
        assertFalse(api.isDownloaded("http://h/b.mp3"));
        assertEquals("", api.getFilePath("http://h/b.mp3"));
        assertEquals("", api.getFileNameFor("http://h/b.mp3"));
        assertTrue(api.currentDirectory().endsWith("/files/audio"));
        Intent change = last("STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra(P + "extra.STATUS"));
        assertEquals("http://h/b.mp3", change.getStringExtra(P + "extra.FILE"));
    }

    AudioCacheMap readCacheFile(String name) throws Exception {
        try (java.io.InputStream in = app.openFileInput(name)) { return AudioCacheMap.readFrom(in, 10); }
    }

    @Test
    public void saveCacheWritesTheMapToItsFile() throws Exception {
        service.setItemStatus("http://h/a.mp3", 5, CacheItem.Status.QUEUED);
        command("SAVE_CACHE", "FILENAME", "save1");
        pump(() -> last("SAVED") != null);
        assertEquals("save1", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(5, readCacheFile("save1").getItem("http://h/a.mp3").progress);

        Intent onlyIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "save1").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        controller.withIntent(onlyIfChanged).startCommand(0, startId++);
        command("SAVE_CACHE");
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadCacheSwitchesFilesAndKeepsThemApart() throws Exception {
        command("LOAD_CACHE", "FILENAME", "load1");
        pump(() -> last("ERROR") != null);
        service.setPinned("http://h/one.mp3", true);
        service.setStatus("http://h/one.mp3", CacheItem.Status.DOWNLOADED);
        command("LOAD_CACHE", "FILENAME", "load2");
        assertFalse(service.hasItem("http://h/one.mp3"));
        service.setStatus("http://h/two.mp3", CacheItem.Status.READY);
        tearDown();
        pump(() -> app.getFileStreamPath("load2").exists());

        AudioCacheService.registerMap("load2", null);
        setUp();
        command("LOAD_CACHE", "FILENAME", "load2");
        pump(() -> last("LOADED") != null);
        assertTrue(service.hasItem("http://h/two.mp3"));
        assertFalse(service.hasItem("http://h/one.mp3"));
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIn() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("http://h/old.mp3", CacheItem.Status.DOWNLOADED);
        try (OutputStream out = app.openFileOutput("old", 0)) { old.writeTo(out); }
        service.setStatus("http://h/new.mp3", CacheItem.Status.READY);
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "old")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        pump(() -> last("LOADED") != null && !app.getFileStreamPath("old").exists());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://h/old.mp3").status);
        assertTrue(service.hasItem("http://h/new.mp3"));
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
    }

    @Test
    public void loadingAnUnreadableFileIsAnError() throws Exception {
        try (OutputStream out = app.openFileOutput("bad", 0)) { out.write("not a cache".getBytes()); }
        command("LOAD_CACHE", "FILENAME", "bad");
        pump(() -> last("ERROR") != null);
        assertEquals(null, last("LOADED"));
    }

    @Test
    public void downloadFetchesIntoTheMapsDirectory() throws Exception {
        String base = serve();
        command("LOAD_CACHE", "FILENAME", "dl");
        pump(() -> last("ERROR") != null);
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", base + "/a.mp3")
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play)).startCommand(0, startId++);
        assertTrue(service.download(base + "/b.mp3"));
        pump(() -> count("DOWNLOADED") == 2 && app.getFileStreamPath("dl").exists());

        assertEquals(2, count("DOWNLOADING"));
        assertTrue(progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0);
        String text = progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text.equals(service.getFileNameFor(base + "/a.mp3")) || text.equals(service.getFileNameFor(base + "/b.mp3")));
        for (String name : new String[] {"/a.mp3", "/b.mp3"}) {
            String url = base + name;
            assertEquals(("audio " + name).repeat(3000), new String(Files.readAllBytes(new File(service.getFilePath(url)).toPath())));
            assertTrue(service.getFilePath(url).startsWith(service.currentDirectory()));
            assertTrue(received.stream().anyMatch(i -> i.getAction().endsWith("DOWNLOADED")
                    && url.equals(i.getStringExtra(P + "extra.FROM_URI"))
                    && service.getFilePath(url).equals(i.getStringExtra(P + "extra.TO_PATH"))));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
            assertTrue(service.getItem(url).pinned && service.isDownloaded(url));
            assertTrue(readCacheFile("dl").hasFile(url));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void refusedTypeAndHttpFailureAreErrors() throws Exception {
        String base = serve();
        assertTrue(service.download(base + "/html"));
        assertTrue(service.download(base + "/missing"));
        pump(() -> count("ERROR") == 2 && shadowOf(service).isForegroundStopped());
        for (String name : new String[] {"/html", "/missing"}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(base + name).status);
            assertFalse(new File(service.getFilePath(base + name)).exists());
        }
        for (Intent error : received) {
            if (!error.getAction().equals(P + "AudioCache.broadcast.ERROR")) continue;
            assertTrue(error.getStringExtra(P + "extra.FILE").startsWith(base + "/"));
            assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        }
    }

    @Test
    public void alreadyCachedOrEmptyUrlShowsNoDownloadNotification() throws Exception {
        File cached = new File(app.getFilesDir(), "c.mp3");
        assertTrue(cached.createNewFile());
        service.currentMap.setFilePath("http://h/c.mp3", cached.getPath());
        assertTrue(service.download("http://h/c.mp3"));
        assertFalse(service.download(""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cached.getPath(), last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInIt() throws Exception {
        String base = serve();
        command("LOAD_CACHE", "FILENAME", "f1");
        pump(() -> last("ERROR") != null);
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.enqueueDownload(base + "/late.mp3", false, true, play));
        command("LOAD_CACHE", "FILENAME", "f2");
        pump(() -> last("DOWNLOADED") != null);

        String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        CacheItem item = readCacheFile("f1").getItem(base + "/late.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(path, item.path);
        assertTrue(new File(path).exists());
        assertFalse(service.hasItem(base + "/late.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void updaterFailureEndsTheDownloadNotification() throws Exception {
        String base = serve();
        assertTrue(app.getFileStreamPath("unwritable").mkdirs());
        command("LOAD_CACHE", "FILENAME", "unwritable");
        assertTrue(service.download(base + "/lost.mp3"));
        command("LOAD_CACHE", "FILENAME", "other");
        pump(() -> shadowOf(service).isForegroundStopped());
        assertEquals(null, last("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = new File(service.currentDirectory(), "d.mp3");
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        service.currentMap.setFilePath("http://h/d.mp3", file.getPath());
        service.setPinned("http://h/d.mp3", true);
        command("DELETE", "FROM_URI", "http://h/d.mp3");
        pump(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertEquals(file.getPath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service.getItem("http://h/d.mp3").pinned);
        assertEquals(CacheItem.Status.READY, service.getItem("http://h/d.mp3").status);

        File full = new File(service.currentDirectory(), "full");
        assertTrue(new File(full, "inside").mkdirs());
        service.currentMap.setFilePath("http://h/full", full.getPath());
        assertTrue(service.deleteCached("http://h/full"));
        pump(() -> last("ERROR") != null);
        assertEquals(app.getString(R.string.unable_to_delete_file, full.getPath()),
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(service.deleteCached("http://h/none.mp3"));
    }

    @Test
    public void fullMapDropsItsLeastRecentlyUsedItemAndReportsTheDeletion() throws Exception {
        File file = new File(app.getFilesDir(), "lru.mp3");
        assertTrue(file.createNewFile());
        service.currentMap.setFilePath("http://h/lru.mp3", file.getPath());
        service.setPinned("http://h/pinned.mp3", true);
        for (int k = 1; k < AudioCacheService.defaultCacheSize(); k++) service.setStatus("http://h/" + k, CacheItem.Status.READY);
        pump(() -> last("DELETED") != null);
        assertFalse(service.hasItem("http://h/lru.mp3"));
        assertFalse(file.exists());
        assertTrue(service.hasItem("http://h/pinned.mp3"));
        assertEquals("http://h/lru.mp3", last("DELETED").getStringExtra(P + "extra.FROM_URI"));
    }
}
