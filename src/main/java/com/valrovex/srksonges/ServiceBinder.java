/*
 * An in-process client casts the binder from onBind to this type and calls getService to use the
 * service directly.
 */
package com.valrovex.srksonges;

import android.os.Binder;

public class ServiceBinder extends Binder {
   private final AudioCacheService service;

   public ServiceBinder(AudioCacheService service) {
      this.service = service;
   }

   public AudioCacheService getService() {
      return service;
   }
}
