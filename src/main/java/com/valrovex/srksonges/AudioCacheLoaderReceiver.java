/*
 * Applies a loader result to the service's fields. Each branch first checks that the filename
 * equals loadingFilename, so a late, repeated or stray broadcast changes nothing. LOADED installs
 * the received cache, drops a matching deferred load, gives the new cache a listener and reports
 * to clients; CANCELLED and ERROR only report and clear the loading state.
 */
package com.valrovex.srksonges;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader results. Only a result for the file now in loadingFilename is acted on.
 * Results for any other file are ignored.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
    public AudioCacheLoaderReceiver(final AudioCacheService service)
    {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        if ("com.valrovex.srksonges.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (null != filename && filename.equals(service.loadingFilename)) {
                // Remembers the loaded file so that onDestroy and scheduleLoad save back to it.
                service.pendingSaveFilename = filename;
                // The whole cache object is replaced by the one sent in the broadcast. The
                // listener set on the old object does not carry over, so a new one is set below.
                service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
                // A deferred load for this same file has now happened, so it is dropped; one for a
                // different file stays pending.
                if (filename.equals(service.pendingLoadFilename)) {
                    service.pendingLoadFilename = "";
                }
                service.cache.setListener(new LoadedCacheListener(this));
                // Clients hear of the load before loading is cleared; once loadingFilename is
                // empty, a repeated LOADED for this file no longer matches and is ignored.
                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadingFilename = "";
            }
        } else if ("com.valrovex.srksonges.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (null != filename && filename.equals(service.loadingFilename)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFilename = "";
            }
        } else if ("com.valrovex.srksonges.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (null != filename && filename.equals(service.loadingFilename)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFilename = "";
            }
        }
    }

    /**
     * The service whose cache and loading fields each result updates directly.
     */
    final AudioCacheService service;
}
