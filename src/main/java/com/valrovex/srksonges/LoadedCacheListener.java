/*
 * Behaves exactly as ServiceCacheListener for the receiver's service; only the constructor
 * differs.
 */
package com.valrovex.srksonges;

/**
 * The listener of a cache that a load put in place.
 */
public class LoadedCacheListener extends ServiceCacheListener {
   public LoadedCacheListener(AudioCacheLoaderReceiver receiver) {
      super(receiver.service);
   }
}
