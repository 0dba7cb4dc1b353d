/*
 * Reads a whole private file on the IntentService worker thread and rebuilds an AudioCacheMap from
 * it through a Parcel, the exact reverse of AudioCacheSaver. Exactly one broadcast answers each
 * request, and it always carries the filename so AudioCacheLoaderReceiver can match it to the load
 * in flight.
 */
package com.valrovex.srksonges;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache that AudioCacheSaver wrote to the file EXTRA_FILENAME, off the main thread, and
 * broadcasts LOADED with it in EXTRA_AUDIO_CACHE, or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {
   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
      Intent reply = new Intent("com.valrovex.srksonges.AudioCacheLoader.broadcast.LOADED");
      Parcel parcel = Parcel.obtain();
      try (FileInputStream in = openFileInput(filename)) {
         byte[] bytes = in.readAllBytes();
         parcel.unmarshall(bytes, 0, bytes.length);
         // unmarshall leaves the read position at the end of the data, so it is rewound before
         // createFromParcel reads the item count.
         parcel.setDataPosition(0);
         reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
      }
      catch (IOException | RuntimeException e) {
         // A missing file, a read failure or data that does not parse all end here as ERROR, and
         // no cache extra is sent.
         reply.setAction("com.valrovex.srksonges.AudioCacheLoader.broadcast.ERROR");
      }
      finally {
         parcel.recycle();
      }
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      sendBroadcast(reply);
   }
}
