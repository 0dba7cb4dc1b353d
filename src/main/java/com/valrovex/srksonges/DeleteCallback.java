/*
 * Takes one DeleteFileTask outcome for an item and either completes its delete through the service
 * or leaves the item unchanged and broadcasts a file error naming toPath.
 */
package com.valrovex.srksonges;

/**
 * Finishes deleteItem once the file is gone: the item becomes unavailable and READY.
 */
public class DeleteCallback {
   private final AudioCacheService service;
   private final String fromUri, toPath;

   public DeleteCallback(AudioCacheService service, String fromUri, String toPath) {
      this.service = service;
      this.fromUri = fromUri;
      this.toPath = toPath;
   }

   public void onDeleted(boolean deleted) {
      if (deleted) {
         service.setItemAvailable(fromUri, false);
         service.setItemStatus(fromUri, CacheItemStatus.READY);
         service.broadcastDeleted(fromUri, toPath);
      }
      else {
         service.broadcastFileError(toPath);
      }
   }
}
