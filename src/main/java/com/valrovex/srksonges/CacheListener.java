/*
 * AudioCacheMap calls this only when an item's status actually changes.
 */
package com.valrovex.srksonges;

public interface CacheListener {
   void onStatusChange(String fromUri, CacheItemStatus status);
}
