/*
 * Runs the real AudioCacheService under Robolectric against a local HTTP server on a free port.
 * The server sends the same small body for every path, but paths starting with /missing get 404,
 * paths ending in .html get a text/html type, and paths starting with /slow wait on the release
 * latch. setUp records the client broadcasts and the statuses the client listener sees; tests then
 * drive the service through onStartCommand or its public methods and wait with AndroidHost, which
 * also runs the started worker services.
 */
package com.valrovex.srksonges;

import static com.valrovex.srksonges.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
   private static final byte[] AUDIO = "ID3 audio bytes".getBytes();
   /**
    * The saver's own result action, also registered so the destroy test can wait on the saver
    * itself.
    */
   private static final String SAVER_SAVED = "com.valrovex.srksonges.AudioCacheSaver.broadcast.SAVED";

   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * All matching broadcasts in arrival order; await clears it, so last then finds only newer
    * ones.
    */
   private final List<Intent> broadcasts = new ArrayList<>();
   /**
    * Statuses handed to the client listener, in order, over the whole test.
    */
   private final List<CacheItemStatus> statuses = new ArrayList<>();
   /**
    * Holds /slow responses until counted down, or 5 seconds at most, so no test can hang on it.
    */
   private final CountDownLatch release = new CountDownLatch(1);
   private HttpServer server;
   private ServiceController<AudioCacheService> controller;
   private AudioCacheService service;

   @Before
   public void setUp() throws Exception {
      // Port 0 lets the system choose a free port, which url() reads back.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         String path = exchange.getRequestURI().getPath();
         // /missing.mp3 gets 404; any path not starting with /missing gets 200.
         int code = path.startsWith("/missing") ? 404 : 200;
         if (path.startsWith("/slow")) {
            try {
               // Waiting before the headers keeps the download short of its DOWNLOADING broadcast,
               // still QUEUED, until release is counted down.
               release.await(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
               Thread.currentThread().interrupt();
            }
         }
         // The .html type carries a charset, so the downloader must strip parameters before
         // checking it.
         exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
         exchange.sendResponseHeaders(code, AUDIO.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(AUDIO);
         }
      });
      server.start();
      IntentFilter filter = new IntentFilter(SAVER_SAVED);
      for (String action : Arrays.asList(BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED,
            BROADCAST_ALREADY_IN_CACHE, BROADCAST_DELETED, BROADCAST_ERROR, BROADCAST_STATUS_CHANGE)) {
         filter.addAction(action);
      }
      // Every broadcast here carries CATEGORY_DEFAULT, and a filter matches an intent only when it
      // has all of the intent's categories.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      app.registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
         }
      }, filter, Context.RECEIVER_NOT_EXPORTED);
      // create() runs onCreate on the service Robolectric builds.
      controller = Robolectric.buildService(AudioCacheService.class).create();
      service = ((ServiceBinder) controller.get().onBind(new Intent())).getService();
      // The URI is ignored, so tests that use one URI read the list as that item's history.
      service.setListener((fromUri, status) -> statuses.add(status));
   }

   @After
   public void tearDown() {
      server.stop(0);
   }

   private String url(String path) {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
   }

   private Intent last(String action) {
      // Scans backwards so the newest broadcast of the action is returned; null if none arrived.
      for (int i = broadcasts.size() - 1; i >= 0; i--) {
         if (broadcasts.get(i).getAction().equals(action)) {
            return broadcasts.get(i);
         }
      }
      return null;
   }

   private void send(String action, String key, String value) {
      service.onStartCommand(new Intent(action).putExtra(key, value), 0, 1);
   }

   /** Waits for a broadcast of the action that arrives from now on. */
   private Intent await(String action) throws Exception {
      // Clearing first keeps an older broadcast of the same action, such as the SAVED of an
      // earlier step, from ending the wait.
      broadcasts.clear();
      AndroidHost.runUntil(() -> null != last(action));
      return last(action);
   }

   private void awaitStatus(String uri, CacheItemStatus status) throws Exception {
      // Polls the status, not a broadcast, so it also works for CANCELLED, which has no client
      // event broadcast.
      AndroidHost.runUntil(() -> service.getItemStatus(uri) == status);
   }

   private String downloaded(String path) throws Exception {
      String uri = url(path);
      assertTrue(service.download(uri, false, false));
      awaitStatus(uri, CacheItemStatus.DOWNLOADED);
      return uri;
   }

   @Test
   public void startRegistersTheReceiversAndTheBinderHandsOnTheService() {
      assertSame(controller.get(), service);
      assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(new Intent(ACTION_START), 0, 1));
      for (String action : Arrays.asList("com.valrovex.srksonges.FileDownloader.broadcast.DOWNLOADED",
            "com.valrovex.srksonges.AudioCacheSaver.broadcast.ERROR", "com.valrovex.srksonges.AudioCacheLoader.broadcast.LOADED")) {
         // Exactly one receiver per internal action shows each is registered, and not twice.
         assertEquals(action, 1, shadowOf(app).getReceiversForIntent(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)).size());
      }
   }

   @Test
   public void downloadFetchesTheUriIntoTheCacheAndTellsTheClient() throws Exception {
      String uri = url("/a.mp3");
      // Called directly, so QUEUED is already set here; the downloader itself runs only inside
      // awaitStatus.
      service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_AUTOPLAY, true), 0, 1);
      assertEquals(CacheItemStatus.QUEUED, service.getItemStatus(uri));
      awaitStatus(uri, CacheItemStatus.DOWNLOADED);
      // Exactly these three transitions, in this order, with none repeated.
      assertEquals(Arrays.asList(CacheItemStatus.QUEUED, CacheItemStatus.DOWNLOADING, CacheItemStatus.DOWNLOADED), statuses);
      assertEquals("DOWNLOADED", last(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
      File file = new File(service.getItemPath(uri));
      assertEquals(service.getCachePath(), file.getParent());
      assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
      assertTrue(service.isCached(uri));
      assertEquals(file.getPath(), last(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_TO_PATH));
      // Autoplay from the request survives the downloader and receiver into DOWNLOADED.
      assertTrue(last(BROADCAST_DOWNLOADED).getBooleanExtra(EXTRA_AUTOPLAY, false));
   }

   @Test
   public void htmlAnswersAndHttpErrorsEndInErrorWithAMessage() throws Exception {
      // Each pair is a path and text the error message must contain: the refused type for the
      // page, the status code for the missing file.
      for (String[] answer : new String[][] {{"/page.html", "text/html"}, {"/missing.mp3", "404"}}) {
         String uri = url(answer[0]);
         service.download(uri, false, false);
         awaitStatus(uri, CacheItemStatus.ERROR);
         assertFalse(service.isCached(uri));
         assertFalse(new File(service.getItemPath(uri)).exists());
         // Here EXTRA_FILE names the URI, not a file path.
         assertEquals(uri, last(BROADCAST_ERROR).getStringExtra(EXTRA_FILE));
         assertTrue(last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains(answer[1]));
      }
   }

   @Test
   public void aUriOnDiskIsAlreadyInCacheUnlessOverwriteIsAsked() throws Exception {
      String uri = downloaded("/a.mp3");
      String firstPath = service.getItemPath(uri);
      service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_AUTOPLAY, true), 0, 1);
      // No service start is recorded, so a cached URI is answered without downloading again.
      assertNull(shadowOf(app).getNextStartedService());
      assertEquals(CacheItemStatus.READY, service.getItemStatus(uri));
      assertTrue(await(BROADCAST_ALREADY_IN_CACHE).getBooleanExtra(EXTRA_AUTOPLAY, false));

      service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_OVERWRITE, true), 0, 1);
      awaitStatus(uri, CacheItemStatus.DOWNLOADED);
      // The new file has a different path from the first one and must exist.
      assertNotEquals(firstPath, service.getItemPath(uri));
      assertTrue(new File(service.getItemPath(uri)).exists());
   }

   @Test
   public void aDownloadCancelledWhileQueuedStopsAndLeavesNoFile() throws Exception {
      // /slow holds the response, so the cancel lands while the download is still queued.
      String uri = url("/slow.mp3");
      service.download(uri, false, false);
      assertEquals(CacheItemStatus.QUEUED, service.getItemStatus(uri));
      service.cancelDownload(uri);
      // Runs the download start and then the cancel start, in that order, so the cancel mark is
      // added after the download's start cleared it.
      AndroidHost.runStartedServices();
      // Only now is the server let go; the download thread then sees the mark at its first read.
      release.countDown();
      awaitStatus(uri, CacheItemStatus.CANCELLED);
      assertFalse(new File(service.getItemPath(uri)).exists());
   }

   @Test
   public void deleteRemovesTheFileAndLeavesTheItemUnavailableAndReady() throws Exception {
      String uri = downloaded("/a.mp3");
      String path = service.getItemPath(uri);
      send(ACTION_DELETE, EXTRA_FROM_URI, uri);
      // DELETED names the removed file in EXTRA_TO_PATH.
      assertEquals(path, await(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
      assertFalse(new File(path).exists());
      assertFalse(service.isCached(uri));
      // The item remains known, but unavailable and READY.
      assertEquals(CacheItemStatus.READY, service.getItemStatus(uri));
   }

   @Test
   public void aFileThatCannotBeDeletedGivesAnErrorNamingIt() throws Exception {
      // File.delete fails on a folder that still holds a file, which gives a failure every time.
      File dir = new File(app.getFilesDir(), "full");
      new File(dir, "inside").mkdirs();
      // The item is set up by hand, with no download, as available at that folder.
      service.setItemPath("uri", dir.getPath());
      service.setItemAvailable("uri", true);
      // deleteItem accepts the request; the failure only shows up later as a broadcast.
      assertTrue(service.deleteItem("uri"));
      assertEquals(dir.getPath(), await(BROADCAST_ERROR).getStringExtra(EXTRA_FILE));
      assertTrue(service.isCached("uri"));
   }

   @Test
   public void saveWithoutANameWritesTheDefaultCacheFile() throws Exception {
      // A null filename falls back to DEFAULT_CACHE_FILE, and SAVED names that default.
      send(ACTION_SAVE_CACHE, EXTRA_FILENAME, null);
      assertEquals(DEFAULT_CACHE_FILE, await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
      assertTrue(new File(app.getFilesDir(), DEFAULT_CACHE_FILE).exists());
   }

   @Test
   public void loadReplacesTheCacheWithTheFilesAndItsChangesStillReachTheClient() throws Exception {
      service.setItemPath("uri", "/music/a.mp3");
      send(ACTION_SAVE_CACHE, EXTRA_FILENAME, "mine.dat");
      await(BROADCAST_SAVED);
      // Added after the save, so it is not in mine.dat.
      service.setItemPath("other", "/music/b.mp3");
      send(ACTION_LOAD_CACHE, EXTRA_FILENAME, "mine.dat");
      assertEquals("mine.dat", await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
      assertEquals("/music/a.mp3", service.getItemPath("uri"));
      // The load replaces the cache rather than merging into it, so the later item is gone.
      assertFalse(service.hasItem("other"));
      service.setItemStatus("uri", CacheItemStatus.ERROR);
      // statuses holds only ERROR because setItemPath never notifies; its presence proves the
      // loaded cache was given a listener.
      assertEquals(Arrays.asList(CacheItemStatus.ERROR), statuses);
      // The STATUS_CHANGE broadcast is only delivered once the looper idles, unlike the direct
      // listener call.
      shadowOf(android.os.Looper.getMainLooper()).idle();
      assertEquals("uri", last(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_FILE));
   }

   @Test
   public void loadingAMissingFileGivesAnError() throws Exception {
      // none.dat was never written, so the loader answers ERROR.
      send(ACTION_LOAD_CACHE, EXTRA_FILENAME, "none.dat");
      await(BROADCAST_ERROR);
      assertNull(last(BROADCAST_LOADED));
   }

   @Test
   public void aLoadResultForAFileNotInFlightIsIgnored() throws Exception {
      AudioCacheMap other = new AudioCacheMap();
      other.setItemPath("uri", "/music/a.mp3");
      // No load is in flight, so this LOADED matches no loadingFilename.
      app.sendBroadcast(new Intent("com.valrovex.srksonges.AudioCacheLoader.broadcast.LOADED")
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, "mine.dat").putExtra(EXTRA_AUDIO_CACHE, other));
      shadowOf(android.os.Looper.getMainLooper()).idle();
      assertFalse(service.hasItem("uri"));
      assertNull(last(BROADCAST_LOADED));
   }

   @Test
   public void scheduleLoadSavesTheLoadedFileBeforeLoadingTheNext() throws Exception {
      // empty.dat is saved while the cache has no items.
      send(ACTION_SAVE_CACHE, EXTRA_FILENAME, "empty.dat");
      await(BROADCAST_SAVED);
      service.setItemPath("a", "/music/a.mp3");
      send(ACTION_SAVE_CACHE, EXTRA_FILENAME, "a.dat");
      await(BROADCAST_SAVED);
      // Loading a.dat makes it the file that the next scheduleLoad saves back to.
      service.scheduleLoad("a.dat");
      await(BROADCAST_LOADED);
      service.scheduleLoad("empty.dat");
      // await clears the list first, so the SAVED and LOADED seen here both come from this switch.
      Intent loaded = await(BROADCAST_LOADED);
      Intent saved = last(BROADCAST_SAVED);
      assertEquals("a.dat", saved.getStringExtra(EXTRA_FILENAME));
      // a.dat is saved before empty.dat is loaded.
      assertTrue(broadcasts.indexOf(saved) < broadcasts.indexOf(loaded));
      // empty.dat was saved before item a existed.
      assertFalse(service.hasItem("a"));
   }

   @Test
   public void destroyWritesTheCacheBackToTheLoadedFile() throws Exception {
      send(ACTION_SAVE_CACHE, EXTRA_FILENAME, "mine.dat");
      await(BROADCAST_SAVED);
      send(ACTION_LOAD_CACHE, EXTRA_FILENAME, "mine.dat");
      await(BROADCAST_LOADED);
      service.setItemPath("uri", "/music/a.mp3");
      // Destroying the service writes the cache back to mine.dat; the saver's own SAVED is
      // awaited.
      controller.destroy();
      await(SAVER_SAVED);
      // A new service reads the file back; finding the item proves the write-back happened.
      AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
      fresh.loadCache("mine.dat");
      AndroidHost.runUntil(() -> fresh.hasItem("uri"));
   }
}
