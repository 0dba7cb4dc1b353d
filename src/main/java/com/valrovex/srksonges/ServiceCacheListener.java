/*
 * Installed on the service's cache; the broadcast is sent first, and service.listener is read at
 * each change, so a client listener set or replaced later still receives later changes.
 */
package com.valrovex.srksonges;

/**
 * Sends each status change of the service's cache as a STATUS_CHANGE broadcast and hands it on
 * to the client's listener, when one is set.
 */
public class ServiceCacheListener implements CacheListener {
   private final AudioCacheService service;

   public ServiceCacheListener(AudioCacheService service) {
      this.service = service;
   }

   @Override
   public void onStatusChange(String fromUri, CacheItemStatus status) {
      service.broadcastStatusChange(fromUri, status);
      if (null != service.listener) {
         service.listener.onStatusChange(fromUri, status);
      }
   }
}
