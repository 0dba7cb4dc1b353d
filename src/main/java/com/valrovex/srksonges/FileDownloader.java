/*
 * Each start is handled on its own: a download request clears any cancel mark for its URI and
 * starts a thread running download, while ACTION_CANCEL only adds the URI to the static set. The
 * thread checks that set before every read and once after the copy, so a cancel that arrives while
 * the thread still waits for the response takes effect at the first read. Every broadcast carries
 * EXTRA_FROM_URI, which FileDownloaderReceiver uses to find the item.
 */
package com.valrovex.srksonges;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, each download on a thread of its own, and
 * broadcasts DOWNLOADING, then DOWNLOADED, ERROR or CANCELLED. ACTION_CANCEL stops the transfer
 * of its URI and removes the partial file, also when the transfer has not begun yet.
 */
public class FileDownloader extends Service {
   /** URIs whose transfer is to stop. Shared, so a cancel reaches whichever instance runs it. */
   private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
      if (AudioCacheService.ACTION_CANCEL.equals(intent.getAction())) {
         cancelled.add(fromUri);
      }
      else {
         // Without this removal an old cancel mark would stop the new download at its first read.
         cancelled.remove(fromUri);
         new Thread(() -> download(intent, fromUri)).start();
      }
      return START_NOT_STICKY;
   }

   private Intent reply(String event, String fromUri) {
      Intent reply = new Intent("com.valrovex.srksonges.FileDownloader.broadcast." + event);
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      reply.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
      return reply;
   }

   private void fail(String fromUri, String message) {
      sendBroadcast(reply("ERROR", fromUri).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
   }

   private void download(Intent intent, String fromUri) {
      String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
      File file = new File(toPath);
      // This check comes before any request, and the existing file is left in place.
      if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
         fail(fromUri, toPath + " already exists");
         return;
      }
      try {
         HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
         connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
         int code = connection.getResponseCode();
         // Codes from 400 up become an IOException, so they share the failure path below: the file
         // is deleted and the message holds HTTP, the code and the reason phrase.
         if (code >= 400) {
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
         }
         String type = connection.getContentType();
         ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
         // Only the type before any parameters is compared: "text/html; charset=utf-8" is looked
         // up as "text/html". No Content-Type, or no list in the request, lets the response
         // through.
         if (null != type && null != unacceptable && unacceptable.contains(type.split(";")[0].trim())) {
            throw new IOException("unacceptable content type " + type);
         }
         sendBroadcast(reply("DOWNLOADING", fromUri).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath));
         try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // A cancel therefore stops the copy within one 8192-byte buffer; read returns -1 at
            // the end of the stream.
            for (int n; !cancelled.contains(fromUri) && (n = in.read(buffer)) > 0; ) {
               out.write(buffer, 0, n);
            }
         }
         // remove both tests and clears the mark; the partial file is deleted only after
         // try-with-resources has closed both streams.
         if (cancelled.remove(fromUri)) {
            file.delete();
            sendBroadcast(reply("CANCELLED", fromUri));
            return;
         }
         sendBroadcast(reply("DOWNLOADED", fromUri).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath)
               .putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)));
      }
      catch (IOException e) {
         file.delete();
         fail(fromUri, e.getMessage());
      }
   }
}
