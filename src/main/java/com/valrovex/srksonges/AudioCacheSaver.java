/*
 * Serialises the cache with writeToParcel and Parcel.marshall and writes the bytes in one piece to
 * a private file, replacing what it held, so AudioCacheLoader can read them back the same way.
 */
package com.valrovex.srksonges;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache in EXTRA_AUDIO_CACHE, as its parcelled bytes, to the file EXTRA_FILENAME in the
 * app's files folder, off the main thread, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
      AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
      String result = "SAVED";
      Parcel parcel = Parcel.obtain();
      try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
         cache.writeToParcel(parcel, 0);
         out.write(parcel.marshall());
      }
      catch (IOException | RuntimeException e) {
         // Any IO or runtime failure, including a cache extra that is absent, is reported as
         // ERROR.
         result = "ERROR";
      }
      finally {
         parcel.recycle();
      }
      // The suffix gives either the SAVED or the ERROR action that AudioCacheSaverReceiver checks
      // for.
      Intent reply = new Intent("com.valrovex.srksonges.AudioCacheSaver.broadcast." + result);
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      sendBroadcast(reply);
   }
}
