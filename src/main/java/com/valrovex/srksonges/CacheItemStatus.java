/*
 * Stored by name in saved caches, so renaming a constant breaks older files.
 */
package com.valrovex.srksonges;

public enum CacheItemStatus {
   NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
