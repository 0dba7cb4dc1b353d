/*
 * Keeps one CacheItem per source URI, in insertion order. Writes go through item(), which creates
 * a blank item on first use; reads go through getItem(), which returns a new empty item for an
 * unknown URI without adding it, so hasItem stays false after any read. Only status changes reach
 * the listener. Parcelling writes the items alone, so a map rebuilt by CREATOR starts with no
 * listener.
 */
package com.valrovex.srksonges;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items keyed by URI. The setters create an item that is not there yet. The listener is
 * not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
   public static final AudioCacheMap EMPTY = new AudioCacheMap();

   private final Map<String, CacheItem> items = new LinkedHashMap<>();
   private CacheListener listener;

   public AudioCacheMap() {
   }

   private CacheItem item(String fromUri) {
      return items.computeIfAbsent(fromUri, uri -> new CacheItem());
   }

   @Override
   public String getCachePath() {
      return new File(Environment.getExternalStorageDirectory(), "com.valrovex.srksonges/audio").getPath();
   }

   @Override
   public void setListener(CacheListener listener) {
      this.listener = listener;
   }

   @Override
   public boolean hasItem(String fromUri) {
      return items.containsKey(fromUri);
   }

   @Override
   public boolean isCached(String fromUri) {
      // An unknown URI reads as the empty item, whose available is false, so the answer is false
      // and the URI is not added.
      return getItem(fromUri).available;
   }

   @Override
   public String getItemFileName(String fromUri) {
      String path = getItemPath(fromUri);
      return path.length() > 0 ? new File(path).getName() : "";
   }

   @Override
   public String getItemPath(String fromUri) {
      return getItem(fromUri).path;
   }

   /**
    * A path in the cache folder named after the URI's last segment, numbered when a file or
    * another item already holds that name.
    */
   @Override
   public String createItemPath(String fromUri) {
      String name = Uri.parse(fromUri).getLastPathSegment();
      // getLastPathSegment is null for a URI with no path segments, such as one with only a host,
      // so a fixed name is used.
      if (null == name) {
         name = "audio";
      }
      File file = new File(getCachePath(), name);
      for (int n = 1; file.exists() || isPathTaken(file.getPath()); n++) {
         file = new File(getCachePath(), n + "_" + name);
      }
      return file.getPath();
   }

   private boolean isPathTaken(String path) {
      for (CacheItem item : items.values()) {
         if (item.path.equals(path)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public void setItemProgress(String fromUri, int progress) {
      item(fromUri).progress = progress;
   }

   @Override
   public void setItemProgressStatus(String fromUri, int progress, CacheItemStatus status) {
      setItemProgress(fromUri, progress);
      setItemStatus(fromUri, status);
   }

   @Override
   public void setItemStatus(String fromUri, CacheItemStatus status) {
      CacheItem item = item(fromUri);
      // Setting the same status again sends nothing, so listeners see only real transitions;
      // progress, path and availability never notify.
      if (item.status != status) {
         item.status = status;
         if (null != listener) {
            listener.onStatusChange(fromUri, status);
         }
      }
   }

   @Override
   public CacheItemStatus getItemStatus(String fromUri) {
      return getItem(fromUri).status;
   }

   @Override
   public void setItemPath(String fromUri, String cacheFile) {
      item(fromUri).path = cacheFile;
   }

   @Override
   public CacheItem getItem(String fromUri) {
      CacheItem item = items.get(fromUri);
      return (null != item) ? item : CacheItem.empty();
   }

   @Override
   public void setItemAvailable(String fromUri, boolean available) {
      item(fromUri).available = available;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      // Per item after the count: key, path, status name, progress, then available as 1 or 0.
      // createFromParcel reads in this same order, so both must change together.
      out.writeInt(items.size());
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
         CacheItem item = entry.getValue();
         out.writeString(entry.getKey());
         out.writeString(item.path);
         // The status is stored by name, so renaming a constant makes valueOf throw when an older
         // file is read, which AudioCacheLoader reports as ERROR.
         out.writeString(item.status.name());
         out.writeInt(item.progress);
         out.writeInt(item.available ? 1 : 0);
      }
   }

   public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
      @Override
      public AudioCacheMap createFromParcel(Parcel in) {
         AudioCacheMap map = new AudioCacheMap();
         // A count of zero or less gives an empty map. A key repeated in the data reuses the
         // earlier item and overwrites its fields.
         for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readString());
            item.path = in.readString();
            item.status = CacheItemStatus.valueOf(in.readString());
            item.progress = in.readInt();
            item.available = in.readInt() != 0;
         }
         return map;
      }

      @Override
      public AudioCacheMap[] newArray(int size) {
         return new AudioCacheMap[size];
      }
   };
}
