/*
 * Applies a saver result to the service. A result counts only if its filename equals
 * savingFilename; it then reports to clients, clears saving and savingFilename, and starts any
 * load deferred in pendingLoadFilename. Because the saving state is cleared first, loadCache runs
 * with no save marked as in flight.
 */
package com.valrovex.srksonges;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results for the file now in savingFilename. Each outcome (saved,
 * cancelled or error) clears the saving state first and then starts the load that scheduleLoad
 * deferred.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver
{
    public AudioCacheSaverReceiver(final AudioCacheService service)
    {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        String action = intent.getAction();
        final String filename;
        if ("com.valrovex.srksonges.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // A null or other filename, such as a second SAVED for a save already handled, changes
            // nothing and leaves a deferred load waiting.
            if (filename != null && filename.equals(service.savingFilename)) {
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingFilename = "";
                // An empty string means no deferred load, the value both receivers reset it to;
                // null counts as none as well.
                if (service.pendingLoadFilename != null && service.pendingLoadFilename.length() > 0) {
                    service.loadCache(service.pendingLoadFilename);
                    service.pendingLoadFilename = "";
                }
            }
        } else if ("com.valrovex.srksonges.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filename != null && filename.equals(service.savingFilename)) {
                // Only this branch reports through broadcastCancelled; its state handling matches
                // the SAVED branch.
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFilename = "";
                // A deferred load still runs after a cancelled save, so a failed save does not
                // block switching to another file.
                if (service.pendingLoadFilename != null && service.pendingLoadFilename.length() > 0) {
                    service.loadCache(service.pendingLoadFilename);
                    service.pendingLoadFilename = "";
                }
            }
        } else if ("com.valrovex.srksonges.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filename != null && filename.equals(service.savingFilename)) {
                // broadcastError takes no filename, unlike the SAVED and CANCELLED reports.
                service.broadcastError();
                service.saving = false;
                service.savingFilename = "";
                if (service.pendingLoadFilename != null && service.pendingLoadFilename.length() > 0) {
                    service.loadCache(service.pendingLoadFilename);
                    service.pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * The service whose saving and pending-load fields this receiver updates.
     */
    final AudioCacheService service;
}
