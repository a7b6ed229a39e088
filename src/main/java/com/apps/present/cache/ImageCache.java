/*
 * Keeps decoded bitmaps in a soft-reference map bounded by a capacity, with a timestamp-ordered
 * priority queue deciding which entry to evict. getFromMemory refreshes an entry's timestamp on a
 * hit and drops entries whose bitmaps have been reclaimed. loadFromDisk and loadFromNetwork decode
 * bytes and pass each decoded bitmap to put. Disk files are read from imageDir, which is on
 * external storage when it is mounted writable and in the app cache directory otherwise.
 */
package com.apps.present.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

public class ImageCache {
	/**
	 * Maximum number of entries; the constructor replaces this default.
	 */
	private int capacity = 50;
	private ConcurrentHashMap<CacheEntry, SoftReference<Bitmap>> softCache = null;
	private PriorityBlockingQueue<CacheEntry> accessQueue = null;
	public String imageDir = "";
	/**
	 * Static, so every constructor overwrites it for all instances, while imageDir keeps the value
	 * from its own instance's construction.
	 */
	private static String cacheDir;
	
	public ImageCache(int capacity,Context context) {
        this.capacity = capacity;
        softCache = new ConcurrentHashMap<CacheEntry, SoftReference<Bitmap>>(capacity);
        // The queue head is the entry with the smallest timestamp, which is the one put evicts
        // first.
        accessQueue = new PriorityBlockingQueue<CacheEntry>(capacity, new TimestampComparator(this));

        cacheDir = Environment.getExternalStorageDirectory().getPath();
        if(!isStorageMounted()){
        	cacheDir = context.getCacheDir().getPath();
        }
        imageDir=cacheDir + "/imagecache/";
    }
	
	/**
	 * A null entry is ignored. With capacity 20 and 20 entries, a new URL first polls the oldest
	 * entry out of both the queue and the map, so the count stays at 20. A URL already present
	 * keeps its stored bitmap; only its queue position is refreshed.
	 */
	private void put(CacheEntry entry, Bitmap bitmap) {
        // At capacity the oldest entry is evicted from both the queue and the map before a new
        // entry is added.
        if (accessQueue.size() >= capacity && entry != null && !softCache.containsKey(entry)) {
            CacheEntry toBeRemoved = accessQueue.poll();
            softCache.remove(toBeRemoved);
        }
        
        if (entry != null) {
        	// A new entry keeps the timestamp it was constructed with; only the refresh branch
        	// stamps the current time.
        	if (!softCache.containsKey(entry)) {
                accessQueue.offer(entry);
                softCache.put(entry, new SoftReference<Bitmap>(bitmap));
        	}
        	else { // if already present, update timestamp
                // The queue's iterator walks a snapshot, so removing and re-offering inside the
                // loop does not disturb the iteration.
                Iterator<CacheEntry> itr = accessQueue.iterator();
                CacheEntry cacheElement = null;
                while (itr.hasNext()) {
                    cacheElement = itr.next();
                    if (cacheElement.equals(entry)) {
                    	accessQueue.remove(cacheElement);
                        entry.setTimestamp(System.currentTimeMillis());
                        accessQueue.offer(entry);
                    }
                }
        	}
        }
    }
	
	/**
	 * Reads to end of stream in 1024-byte chunks. Returns null for a null stream, or when reading
	 * throws (the exception is printed). Closes both streams in the finally block, where an
	 * IOException from close propagates to the caller.
	 */
	public static byte[] readStream(InputStream inStream) throws IOException {
        byte[] buffer = null;
        ByteArrayOutputStream outputStream=null;
        try {
            if (inStream != null) {
                outputStream = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];

                int len = -1;

                while ((len = inStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
                buffer = outputStream.toByteArray();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (inStream != null)
            	inStream.close();
            if (outputStream != null)
            	outputStream.close();
        }

        return buffer;
    }
	
	public Bitmap loadFromDisk(CacheEntry entry) {
        Bitmap bitmap = null;
        File file = null;
        FileInputStream fis = null;
        try {
            // Loads image from disk
        	String url = entry.getUrl();
        	// The file name is the URL text after the last slash plus "_img": ".../pics/a.png"
        	// maps to imageDir + "a.png_img".
        	String name = url.substring(url.lastIndexOf("/")+1);
            file = new File(imageDir +name + "_img");
            if(!file.exists()){
            	return bitmap;
            }
            fis = new FileInputStream(file);
            // If readStream returns null, bytes.length throws; the generic handler prints the
            // exception and the method returns null.
            byte[] bytes = readStream(fis);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Adds bitmap to soft cache
            if (bitmap != null) {
                put(entry, bitmap);
            }
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return bitmap;
    }
	
	/**
	 * True only when the external storage state is MEDIA_MOUNTED, the writable state.
	 */
	public boolean isStorageMounted() {
        String status = Environment.getExternalStorageState();
        return (status.equals(Environment.MEDIA_MOUNTED) && (!status
                .equals(Environment.MEDIA_MOUNTED_READ_ONLY)));
    }
	
	/**
	 * Every failure (bad URL, I/O or decode) is swallowed silently and yields null. The connect
	 * timeout is 15 seconds, and no read timeout is set.
	 */
	public Bitmap loadFromNetwork(CacheEntry entry) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            // Load image from network
            URL url = new URL(entry.getUrl());
            if (url != null) {
	            URLConnection conn = url.openConnection();
	            conn.setConnectTimeout(15000);
	            conn.connect();
	            in = conn.getInputStream();
	            byte[] bytes = readStream(in);
	            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	            // Sets bitmap to soft cache
	            if (bytes != null && bitmap != null) {
	                put(entry, bitmap);
	            }
            }
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) { }
            }
        }
        return bitmap;
    }
	
	/**
	 * Returns null on a miss or when the soft reference was cleared; in the cleared case the entry
	 * also leaves the map and the queue, so the caller can reload it.
	 */
	public Bitmap getFromMemory(CacheEntry entry) {
        Bitmap bitmap = null;
        SoftReference<Bitmap> softRef = softCache.get(entry);
        if (softRef != null) {
            bitmap = softRef.get();  
            if (bitmap != null) {
                // 将当前已经存在的值在队列中清除，然后将当前值添加到队列尾端
                put(entry, bitmap);    
            } else { // 如果软引用已经被垃圾回收则从cache中清除，等下次请求时刷新栈中内容
                softCache.remove(entry);
                accessQueue.remove(entry);
            }
        }
        return bitmap;
    }
}
