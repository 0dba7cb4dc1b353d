/*
 * A started and bound Android service that owns an in-memory audio cache and hands slow work to
 * other services: downloads go to FileDownloader, saves to AudioCacheSaver and loads to
 * AudioCacheLoader, each started with an Intent that carries a URI or file name. Their results
 * come back as broadcasts to three receivers that onCreate registers, each built with a reference
 * to this service. The package-private broadcast helpers at the end send this service's own
 * AudioCache.broadcast intents. The CacheStore methods forward to the wrapped cache and return
 * empty defaults once onDestroy has nulled it.
 */
package com.valrovex.srksonges;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service 
   implements CacheStore {
   /**
    * Each flag is set true when a save or load Intent is started, and reset to false in onCreate
    * and onDestroy.
    */
   boolean saving, loading;
   /**
    * An empty string means no file. saveCache and loadCache compare a request against
    * savingFilename or loadingFilename and drop a repeat request for the same file.
    */
   String pendingSaveFilename, savingFilename, pendingLoadFilename, loadingFilename;
   CacheListener listener;
   /**
    * Every CacheStore method delegates to this store. It is null after onDestroy, which is why
    * each forwarder checks it first.
    */
   CacheStore cache;
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   /**
    * new Handler() binds to the Looper of the thread that constructs the service.
    */
   private final Handler handler;
            
   /**
    * The pending names start as "" rather than null, so the equals and length checks in
    * scheduleLoad and loadCache are valid before anything is scheduled. A cache exists even before
    * onCreate runs.
    */
   public AudioCacheService() {
      super();
      handler = new Handler();
      pendingSaveFilename = "";
      pendingLoadFilename = "";
      cache = new AudioCacheMap();
   }

   @Override
   public void onCreate() {
      // A null cache or the AudioCacheMap.EMPTY sentinel is replaced with a new map, so the
      // listener below is attached to a store this service owns.
      if (null == cache || cache == AudioCacheMap.EMPTY) {
         cache = new AudioCacheMap();      
      }
      // Cache change events reach this service through the ServiceCacheListener wrapper; onDestroy
      // detaches it again.
      cache.setListener(new ServiceCacheListener(this));
      // The null checks keep a receiver from being registered twice, and each registration is
      // paired with an unregisterReceiver in onDestroy.
      if (null == downloaderReceiver) {
         IntentFilter filter = new IntentFilter("com.valrovex.srksonges.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.valrovex.srksonges.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.valrovex.srksonges.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.valrovex.srksonges.FileDownloader.broadcast.ERROR");
         // A filter must list every category an incoming intent carries, so adding
         // CATEGORY_DEFAULT lets broadcasts that carry that category match.
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver(this);
         if (null != downloaderReceiver) {
            registerAppReceiver(downloaderReceiver, filter);
         }      
      }
      if (null == saverReceiver) {
         IntentFilter filter = new IntentFilter("com.valrovex.srksonges.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.valrovex.srksonges.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.valrovex.srksonges.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver(this);
         if (null != saverReceiver) {
            registerAppReceiver(saverReceiver, filter);
            // The in-flight save state is reset only when the saver receiver is newly registered.
            saving = false;
            savingFilename = "";
         }      
      }
      if (null == loaderReceiver) {
         IntentFilter filter = new IntentFilter("com.valrovex.srksonges.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.valrovex.srksonges.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.valrovex.srksonges.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver(this);
         if (null != loaderReceiver) {
            registerAppReceiver(loaderReceiver, filter);
            loading = false;
            loadingFilename = "";
         }      
      }
   }

   /**
    * From API 33 (TIRAMISU), registration takes an export flag. RECEIVER_NOT_EXPORTED keeps
    * broadcasts from other apps out of these receivers. Older versions use the two-argument form.
    */
   private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      }
      else {
         registerReceiver(receiver, filter);
      }
   }

   @Override
   public boolean onUnbind(Intent intent) {
      // Returning true asks the system to call onRebind, rather than onBind, when clients bind
      // again after all have unbound.
      return true;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // The action picks the work to do. START and SET_ITEM only make sure the service is running,
      // since starting it is their whole effect.
      String action = intent.getAction();
      if (action.equals(AudioCacheService.ACTION_START)) {
         // nothing to do
      }
      else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
         String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
         // A missing or empty filename falls back to the default. For example, a SAVE_CACHE intent
         // with no FILENAME extra saves to DEFAULT_CACHE_FILE.
         if (null == filename || filename.length() == 0) {
            filename = AudioCacheService.DEFAULT_CACHE_FILE;
         }
         saveCache(filename);
      }
      else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
         String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
         if (null == filename || filename.length() == 0) {
            filename = AudioCacheService.DEFAULT_CACHE_FILE;
         }
         loadCache(filename);
      }
      else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
         // nothing to do
      }
      else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
         String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
         // When these extras are absent, both overwrite and autoplay default to false.
         boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
         boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
         download(fromUri, overwrite, autoplay);
      }
      else if (action.equals(AudioCacheService.ACTION_DELETE)) {
         String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
         deleteItem(fromUri);
      }
      // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
      // new start intents are pending.
      return START_NOT_STICKY;
   }

   @Override
   public void onDestroy() {
      // Each receiver is unregistered before its field is nulled, and its in-flight flags are
      // cleared with it.
      if (null != downloaderReceiver) {
         unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }
      if (null != saverReceiver) {
         unregisterReceiver(saverReceiver);
         saverReceiver = null;
         saving = false;
         savingFilename = "";
      }
      if (null != loaderReceiver) {
         unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loading = false;
         loadingFilename = "";
      }      
      // This has to run before cache is nulled, because saveCache returns without doing anything
      // when cache is null. It also does nothing when pendingSaveFilename is empty.
      saveCache(pendingSaveFilename);
      if (null != cache) {
         // The listener is detached so the map no longer calls back into the destroyed service.
         cache.setListener(null);
      }
      cache = null;
   }
   
   @Override
   public IBinder onBind(Intent intent) {
      // Each bind gets a new ServiceBinder that wraps this instance.
      return new ServiceBinder(this);
   }
   
   /**
    * Empty or null names are ignored. A save runs only when the name differs from savingFilename:
    * saveCache("a.dat") while "a.dat" is being saved does nothing, while "b.dat" starts a new save
    * and replaces savingFilename.
    */
   private void saveCache(String filename) {
      if (null!= filename && filename.length() > 0) {
         if (null == cache) return;
         if (!filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The whole cache goes to the saver as an extra. The cast requires the held store to
            // be an AudioCacheMap, which is the only type this class creates.
            intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            saving = true;
            savingFilename = filename;
            startService(intent);
         }
      }
   }
   
   /**
    * Unlike saving, loading sends only the file name; the loader gets no cache object.
    */
   final void loadCache(String filename) {
      if (null != filename && filename.length() > 0) {
         if (null == cache) return;
         if (!filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            loading = true;
            loadingFilename = filename;
            startService(intent);
            /* pending load is now in progress */
            if (filename.equals(pendingLoadFilename)) {
               pendingLoadFilename = "";
            }
         }
      }
   }
   
   /**
    * When no save is pending, the load starts now. When pendingSaveFilename is "x.dat" and "y.dat"
    * is requested, "y.dat" is stored as pendingLoadFilename and the save of "x.dat" is started
    * first. Requesting "x.dat" itself clears any pending load instead.
    */
   public final void scheduleLoad(String filename) {
      if (null == filename) return;
      if (filename.length() > 0) {
         if (null == pendingSaveFilename || pendingSaveFilename.length() == 0) {
            loadCache(filename);
         }
         else {
            if (!filename.equals(pendingSaveFilename)) {
               pendingLoadFilename = filename;
               saveCache(pendingSaveFilename);
            }
            else {
               pendingLoadFilename = "";
            }
         }
      }      
   }

   /**
    * Returns true when the item was already on disk and announced, or when a download was started.
    * It returns false for a null cache, an empty URI or no connection.
    */
   public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
      if (null == cache || null == fromUri || fromUri.length() == 0) {
         return false;
      }
      if (!overwrite && cache.isCached(fromUri)) {
         String toPath = cache.getItemPath(fromUri);
         // A cached entry whose file still exists ends here with status READY and an
         // ALREADY_IN_CACHE broadcast. A missing file falls through to a new download.
         if (new File(toPath).exists()) {
            cache.setItemStatus(fromUri, CacheItemStatus.READY);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ALREADY_IN_CACHE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);      
            intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
            sendBroadcast(intent);
            return true;
         }
      }
      // The connectivity check comes after the cache check, so items already on disk are still
      // served while offline.
      if (!ConnectivityChecker.isOnline()) {
         return false;
      }
      cache.setItemStatus(fromUri, CacheItemStatus.QUEUED);
      File dir = new File(cache.getCachePath());
      // The result of mkdirs is ignored; it returns false when the directory already exists.
      dir.mkdirs();
      // The new path is recorded in the cache before the download starts, and the intent reads it
      // back from the cache.
      String toPath = cache.createItemPath(fromUri);
      cache.setItemPath(fromUri, toPath);
      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
      intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getItemPath(fromUri));
      intent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
      intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
      intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false); // overwriting is decided by this service
      ArrayList<String> unacceptable = new ArrayList<>();
      unacceptable.add("text/html");
      intent.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
      
      startService(intent);
      return true;
   }

   public final void cancelDownload(String fromUri) {
      if (null == cache || null == fromUri || fromUri.length() == 0) {
         return;
      }
      CacheItemStatus status = cache.getItemStatus(fromUri);
      // An item in QUEUED or DOWNLOADING gets a cancel sent to FileDownloader. All other states
      // are left as they are.
      if (status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING) {
         // The explicit cancel intent goes to FileDownloader, and the URI picks which download to
         // stop.
         Intent intent = new Intent(ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
         intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
         startService(intent);
      }
   }

   /**
    * Returns true for any cached item, whatever its path, and false for unknown or empty URIs.
    */
   public final boolean deleteItem(String fromUri) {
      if (null == cache || null == fromUri || fromUri.length() == 0) {
         return false;
      }
      if (cache.isCached(fromUri)) {
         String toPath = cache.getItemPath(fromUri);
         if (null != toPath && toPath.length() > 0) {
            if (new File(toPath).exists()) {
               // An existing file is deleted by DeleteFileTask, and DeleteCallback receives the
               // URI and path.
               new DeleteFileTask(new DeleteCallback(this, fromUri, toPath)).execute(toPath);
            }
            else {
               // With no file on disk, the item is marked unavailable and READY right away, with
               // no task.
               cache.setItemAvailable(fromUri, false);
               cache.setItemStatus(fromUri, CacheItemStatus.READY);
            }
         }
         return true;
      }
      return false;
   }

   /**
    * Actions are suffixes on ACTION_BASE; for example, ACTION_DOWNLOAD is ACTION_BASE followed by
    * ".DOWNLOAD".
    */
   public static final String ACTION_BASE = "com.valrovex.srksonges.AudioCache.action";
   public static final String ACTION_START = ACTION_BASE + ".START";
   public static final String ACTION_SAVE_CACHE = ACTION_BASE + ".SAVE_CACHE";
   public static final String ACTION_LOAD_CACHE = ACTION_BASE + ".LOAD_CACHE";
   public static final String ACTION_SET_ITEM = ACTION_BASE + ".SET_ITEM";
   public static final String ACTION_DOWNLOAD = ACTION_BASE + ".DOWNLOAD";
   public static final String ACTION_DELETE = ACTION_BASE + ".DELETE";

   /**
    * Unlike the actions above, the cancel action uses the FileDownloader namespace, because it
    * goes in the explicit intent that cancelDownload sends to FileDownloader.
    */
   public static final String ACTION_CANCEL = "com.valrovex.srksonges.FileDownloader.action.CANCEL";

   public static final String EXTRA_AUDIO_CACHE = "com.valrovex.srksonges.extra.AUDIO_CACHE";
   public static final String EXTRA_FILENAME = "com.valrovex.srksonges.extra.FILENAME";
   public static final String EXTRA_FROM_URI = "com.valrovex.srksonges.extra.FROM_URI";
   public static final String EXTRA_TO_PATH = "com.valrovex.srksonges.extra.TO_PATH"; 
   public static final String EXTRA_ACCEPT_HEADER = "com.valrovex.srksonges.extra.ACCEPT_HEADER";
   public static final String EXTRA_STATUS = "com.valrovex.srksonges.extra.STATUS";
   public static final String EXTRA_AUTOPLAY = "com.valrovex.srksonges.extra.AUTOPLAY";
   public static final String EXTRA_OVERWRITE = "com.valrovex.srksonges.extra.OVERWRITE";
   public static final String EXTRA_ERROR_MESSAGE = "com.valrovex.srksonges.extra.ERROR_MESSAGE";
   public static final String EXTRA_FILE = "com.valrovex.srksonges.extra.FILE";
   public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.valrovex.srksonges.extra.UNACCEPTABLE_MIME_TYPES";
   /**
    * Save and load requests use this name when they carry no filename.
    */
   public static final String DEFAULT_CACHE_FILE = "com.valrovex.srksonges_cache.dat";

   /**
    * These use the AudioCache.broadcast namespace, which differs from the downloader, saver and
    * loader actions the receivers filter for, so none of these broadcasts match this service's own
    * receivers.
    */
   public static final String BROADCAST_SAVED = "com.valrovex.srksonges.AudioCache.broadcast.SAVED";
   public static final String BROADCAST_LOADED = "com.valrovex.srksonges.AudioCache.broadcast.LOADED";
   public static final String BROADCAST_DOWNLOADING = "com.valrovex.srksonges.AudioCache.broadcast.DOWNLOADING";
   public static final String BROADCAST_DOWNLOADED = "com.valrovex.srksonges.AudioCache.broadcast.DOWNLOADED";
   public static final String BROADCAST_ALREADY_IN_CACHE = "com.valrovex.srksonges.AudioCache.broadcast.ALREADY_IN_CACHE";
   public static final String BROADCAST_DELETED = "com.valrovex.srksonges.AudioCache.broadcast.DELETED";
   public static final String BROADCAST_ERROR = "com.valrovex.srksonges.AudioCache.broadcast.ERROR";
   public static final String BROADCAST_CANCELLED = "com.valrovex.srksonges.AudioCache.broadcast.CANCELLED";
   public static final String BROADCAST_STATUS_CHANGE = "com.valrovex.srksonges.AudioCache.broadcast.STATUS_CHANGE";

   @Override
   public final String getCachePath() {
      // After onDestroy each forwarder returns a default: "" for strings, false for checks, NONE
      // for status and CacheItem.empty() for items.
      return ((null != cache) ? cache.getCachePath() : "");
   }
   
   @Override
   public final void setListener(CacheListener listener) {
     // The listener is stored on this service and not passed to the cache, which keeps its
     // ServiceCacheListener.
     this.listener = listener; 
   }
   
   @Override
   public final boolean hasItem(String fromUri) {
      return ((null != cache) ? cache.hasItem(fromUri) : false);
   }

   @Override
   public final boolean isCached(String fromUri) {
      return ((null != cache) ? cache.isCached(fromUri) : false);
   }

   // return name for given URI item
   @Override
   public final String getItemFileName(String fromUri) {
      return ((null != cache) ? cache.getItemFileName(fromUri) : "");
   }

   // return full path to a cached item
   @Override
   public final String getItemPath(String fromUri) {
      return ((null != cache) ? cache.getItemPath(fromUri) : "");
   }
   
   // form full path to an item which is not in the cache but which we want to set in the cache
   @Override
   public final String createItemPath(String fromUri) {
      return ((null != cache) ? cache.createItemPath(fromUri) : "");
   }

   // set download progress for an item
   @Override
   public final void setItemProgress(String fromUri, int progress) {
      if (null != cache) {
         cache.setItemProgress(fromUri, progress);
      }
   }

   @Override
   public final void setItemProgressStatus(String fromUri, int progress, CacheItemStatus status) {
      if (null != cache) {
         cache.setItemProgressStatus(fromUri, progress, status);
      }
   }

   // set status for a particular item
   @Override
   public final void setItemStatus(String fromUri, CacheItemStatus status) {
      if (null != cache) {
         cache.setItemStatus(fromUri, status);
      }
   }

   @Override
   public final CacheItemStatus getItemStatus(String fromUri) {
      return ((null != cache) ? cache.getItemStatus(fromUri) : CacheItemStatus.NONE);
   }

   @Override
   public final void setItemPath(String fromUri, String cacheFile) {
      if (null != cache) {
         cache.setItemPath(fromUri, cacheFile);  
      }
   }

   @Override
   public final CacheItem getItem(String fromUri) {
      return ((null != cache) ? cache.getItem(fromUri) : CacheItem.empty());
   }

   @Override
   public final void setItemAvailable(String fromUri, boolean available) {
      if (null != cache) {
         cache.setItemAvailable(fromUri, available);
      }
   }   

   /**
    * Each broadcast helper sends an implicit intent with CATEGORY_DEFAULT, so it matches filters
    * that declare that category.
    */
   final void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      sendBroadcast(intent);
   }
    
   final void broadcastLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      sendBroadcast(intent);
   }
    
   final void broadcastCancelled(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_CANCELLED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      sendBroadcast(intent);
   }

   final void broadcastError() {
      // A general error is sent as an ERROR broadcast whose FILE extra is empty.
      broadcastFileError("");
   }

   final void broadcastFileError(String file) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FILE, file);
      sendBroadcast(intent);
   }

   /**
    * This is the same ERROR action, with an added ERROR_MESSAGE extra.
    */
   final void broadcastErrorMessage(String file, String errorMessage) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
      intent.putExtra(AudioCacheService.EXTRA_FILE, file);
      sendBroadcast(intent);
   }

   final void broadcastDeleted(String fromUri, String toPath) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_DELETED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);      
      intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
      sendBroadcast(intent);
   }
    
   final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_DOWNLOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);      
      intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
      intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
      sendBroadcast(intent);
   }

   final void broadcastDownloading(String fromUri, String toPath) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_DOWNLOADING);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);      
      intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
      sendBroadcast(intent);
   }

   final void broadcastStatusChange(String file, CacheItemStatus status) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_STATUS_CHANGE);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status travels as its enum name; for example, READY arrives as "READY" and
      // CacheItemStatus.valueOf turns it back into the constant.
      intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
      intent.putExtra(AudioCacheService.EXTRA_FILE, file);
      sendBroadcast(intent);
   }
}
