/*
 * Mutable record filled by AudioCacheMap; its defaults, empty path, NONE, 0 and false, are what an
 * unknown URI reads as.
 */
package com.valrovex.srksonges;

/**
 * One cached URI: where its file is, how far its download got and whether the file can be used.
 */
public class CacheItem {
   public String path = "";
   public CacheItemStatus status = CacheItemStatus.NONE;
   public int progress;
   public boolean available;

   public static CacheItem empty() {
      return new CacheItem();
   }
}
