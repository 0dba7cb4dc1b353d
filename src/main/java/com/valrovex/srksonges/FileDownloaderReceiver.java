/*
 * Turns each downloader broadcast into an item status on service.cache and, except for CANCELLED,
 * into a client event broadcast. service.cache is read afresh on every broadcast, so after a load
 * has replaced the cache, reports apply to the new one and a URI it lacks is skipped. Statuses are
 * set through setItemStatus, so the cache's listener, if it has one, also reports each real
 * change.
 */
package com.valrovex.srksonges;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Moves cache items through their download states as FileDownloader reports progress, then
 * re-broadcasts the result under this service's own action names.
 */
public class FileDownloaderReceiver extends BroadcastReceiver
{
    /**
     * Kept so each broadcast reads the service's current cache.
     */
    public FileDownloaderReceiver(final AudioCacheService service)
    {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        String fromUri;
        if ("com.valrovex.srksonges.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // Reports for URIs the cache no longer holds are ignored. This covers items removed,
            // or a cache replaced by a load while the download ran.
            if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                // The path comes from the downloader's reply and is forwarded to clients as is.
                final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                service.cache.setItemStatus(fromUri, CacheItemStatus.DOWNLOADING);
                service.broadcastDownloading(fromUri, toPath);
            }
        }
        if ("com.valrovex.srksonges.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                final String cacheFile = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                // The item is marked available before its status changes to DOWNLOADED. Anything
                // reacting to the status change then already sees the file as available.
                service.cache.setItemAvailable(fromUri, true);
                service.cache.setItemStatus(fromUri, CacheItemStatus.DOWNLOADED);
                // Autoplay is the request's own flag, passed through by the downloader; it
                // defaults to false.
                final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                service.broadcastDownloaded(fromUri, cacheFile, autoplay);
            }
        }
        else if ("com.valrovex.srksonges.FileDownloader.broadcast.CANCELLED".equals(action)) {
            fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                // No client event is sent for a cancel; clients learn of it from the status
                // change.
                service.cache.setItemStatus(fromUri, CacheItemStatus.CANCELLED);
            }
        }
        else if ("com.valrovex.srksonges.FileDownloader.broadcast.ERROR".equals(action)) {
            fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                service.cache.setItemStatus(fromUri, CacheItemStatus.ERROR);
                final String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                // When the downloader sends no message, the general error broadcast is used
                // instead.
                if (errorMessage != null && errorMessage.length() > 0) {
                    service.broadcastErrorMessage(fromUri, errorMessage);
                }
                else {
                    service.broadcastError();
                }
            }
        }
    }

    final AudioCacheService service;
}
