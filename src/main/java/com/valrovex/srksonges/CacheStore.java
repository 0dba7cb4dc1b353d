/*
 * What the service needs from a cache, implemented by AudioCacheMap: setters take a source URI and
 * may create its item, getters never add one.
 */
package com.valrovex.srksonges;

/**
 * The cache of audio items, keyed by the URI each was fetched from.
 */
public interface CacheStore {
   String getCachePath();
   void setListener(CacheListener listener);
   boolean hasItem(String fromUri);
   boolean isCached(String fromUri);
   String getItemFileName(String fromUri);
   String getItemPath(String fromUri);
   /**
    * In AudioCacheMap this only picks a free path; setItemPath must record it.
    */
   String createItemPath(String fromUri);
   void setItemProgress(String fromUri, int progress);
   void setItemProgressStatus(String fromUri, int progress, CacheItemStatus status);
   void setItemStatus(String fromUri, CacheItemStatus status);
   CacheItemStatus getItemStatus(String fromUri);
   void setItemPath(String fromUri, String cacheFile);
   CacheItem getItem(String fromUri);
   void setItemAvailable(String fromUri, boolean available);
}
