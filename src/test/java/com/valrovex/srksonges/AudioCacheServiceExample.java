/*
 * Each step is sent straight to onStartCommand and then waits through AndroidHost until one of its
 * expected actions appears among those recorded since the step began; the receiver covers every
 * BROADCAST_ constant.
 */
package com.valrovex.srksonges;

import static com.valrovex.srksonges.AudioCacheService.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the real AudioCacheService under Robolectric, which stands in for Android, and uses it as
 * a client app would: downloads each URL of -Durls, saves the cache to -Dcache, loads it back and
 * deletes the first URL, printing each broadcast the service sends and, at the end, each item.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {
   /**
    * Action names in arrival order.
    */
   private final List<String> actions = new ArrayList<>();
   private AudioCacheService service;
   private int startId;

   private void send(Intent intent, String... outcomes) throws Exception {
      // from marks where this step's broadcasts begin, so an ERROR from an earlier step cannot end
      // this wait.
      int from = actions.size();
      service.onStartCommand(intent, 0, ++startId);
      AndroidHost.runUntil(() -> actions.subList(from, actions.size()).stream().anyMatch(Arrays.asList(outcomes)::contains));
   }

   @Test
   public void run() throws Exception {
      // An unset property still splits into a list holding one empty string, so one download is
      // always requested.
      List<String> urls = Arrays.asList(System.getProperty("urls", "").split(","));
      String cache = System.getProperty("cache", DEFAULT_CACHE_FILE);
      IntentFilter filter = new IntentFilter();
      // Every public field named BROADCAST_ is read as an action, so a new broadcast constant is
      // printed without changing this code.
      for (Field field : AudioCacheService.class.getFields()) {
         if (field.getName().startsWith("BROADCAST_")) {
            filter.addAction((String) field.get(null));
         }
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
      RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            StringBuilder line = new StringBuilder(intent.getAction());
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
               line.append("\n   ").append(key).append(" = ").append(extras.get(key));
            }
            System.out.println(line);
            actions.add(intent.getAction());
         }
      }, filter, Context.RECEIVER_NOT_EXPORTED);
      // The bound service is used directly and never started through Android.
      service = ((ServiceBinder) Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent())).getService();

      // All downloads are requested before any wait, so they run side by side; the wait then ends
      // once none is QUEUED or DOWNLOADING, whether it finished, failed or was cancelled.
      for (String url : urls) {
         service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url), 0, ++startId);
      }
      AndroidHost.runUntil(() -> urls.stream().map(service::getItemStatus)
            .noneMatch(status -> status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING));
      // ERROR counts as an outcome too, so a failed step ends its wait instead of timing out.
      send(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, cache), BROADCAST_SAVED, BROADCAST_ERROR);
      send(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, cache), BROADCAST_LOADED, BROADCAST_ERROR);
      // The delete step only runs when the first URL really ended up cached.
      if (service.isCached(urls.get(0))) {
         send(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, urls.get(0)), BROADCAST_DELETED, BROADCAST_ERROR);
      }
      for (String url : urls) {
         System.out.println(url + ": " + service.getItemStatus(url) + " " + service.getItemPath(url));
      }
   }
}
