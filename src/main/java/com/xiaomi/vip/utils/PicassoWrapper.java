/*
 * Loads images through one lazily built Picasso instance that decodes to RGB_565 and keeps decoded
 * bitmaps in a two-tier memory cache. Callers chain a load method, optionally networkPolicy, then
 * an into method. The request built by load is kept in a field of the shared singleton, so each
 * networkPolicy or into call acts on whatever request the most recent load stored. The cache keeps
 * a byte-bounded LRU map and moves evicted bitmaps into a soft-reference map that get falls back
 * to. Static helpers peek at or clear that cache and can also delete the on-disk picasso-cache
 * directory.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.util.LruCache;
import android.widget.ImageView;

import com.squareup.picasso.Cache;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.xiaomi.vip.MiVipAppDelegate;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class PicassoWrapper {

	public static final String PICASSO_CACHE_DIR = "picasso-cache";

	/**
	 * Null until initializeIfNeed runs; isInitialized and every load method test this field.
	 */
	private Picasso mPicasso;
	/**
	 * Set by the latest load call and read by networkPolicy and into; stays null until a load
	 * succeeds.
	 */
	private RequestCreator mRequestCreator;

	/**
	 * Built once, on the first initializeIfNeed call, and handed to Picasso as its memory cache.
	 */
	private BitmapCache mCache = null;

	public static void warmUp() {
	}

	private PicassoWrapper() {
	}

	private PicassoWrapper(Context context) {
		initialize(context);
	}

	private static class PicassoSingletonWrapper {
		public static final PicassoWrapper INSTANCE = new PicassoWrapper();
	}

	/**
	 * Every call runs initializeIfNeed with the application context, so the first caller builds
	 * Picasso and later calls only return the singleton.
	 */
	public static PicassoWrapper instance() {
		PicassoSingletonWrapper.INSTANCE.initializeIfNeed(MiVipAppDelegate.getApp());
		return PicassoSingletonWrapper.INSTANCE;
	}

	/**
	 * Returns true only for the call that actually built Picasso; later calls do nothing and
	 * return false.
	 */
	public boolean initializeIfNeed(Context context) {
		boolean isFirst = !isInitialized();
		if (isFirst) {
			if (mCache == null) {
				mCache = new BitmapCache(context);
			}
			Picasso.Builder builder = new Picasso.Builder(context);
			mPicasso = builder
					.defaultBitmapConfig(Bitmap.Config.RGB_565)
					.memoryCache(mCache).build();
		}
		return isFirst;
	}

	public boolean initialize(Context context) {
		return initializeIfNeed(context);
	}

	public boolean isInitialized() {
		return mPicasso != null;
	}

	public PicassoWrapper load(int resourceId) { return load(resourceId, null); }

	/**
	 * When not initialized, the request is not replaced, so a following into reuses the previous
	 * request.
	 */
	public PicassoWrapper load(int resourceId, String tag) {
		if (isInitialized()) {
			mRequestCreator = mPicasso.load(resourceId);
			if (tag != null)
				mRequestCreator.tag(tag);
		} else {
			MvLog.error(this, "Not initialized.");
		}
		return this;
	}

	public PicassoWrapper loadFile(String path) { return loadFile(path, null); }

	public PicassoWrapper loadFile(String path, String tag) {
		if (isInitialized()) {
			mRequestCreator = mPicasso.load(path);
			if (tag != null)
				mRequestCreator.tag(tag);
		} else {
			MvLog.error(this, "Not initialized.");
		}

		return this;
	}

	public PicassoWrapper loadUrl(String url) {
		StringUtils.detectInvalidUrl(url);
		return load(Uri.parse(url), null);
	}

	private PicassoWrapper load(Uri uri, String tag) {
		boolean paused = false;
		if (isInitialized()) {
			mRequestCreator = mPicasso.load(uri);
			if (tag != null) {
				mRequestCreator.tag(tag);
			}
		} else {
			MvLog.error(this, "Not initialized. paused %s", paused);
		}

		return this;
	}

	/**
	 * Must follow a load call; otherwise only an error is logged and the builder is returned
	 * unchanged.
	 */
	public PicassoWrapper networkPolicy(NetworkPolicy policy,
	                                    NetworkPolicy... additional) {
		if (isLoadCalled())
			mRequestCreator.networkPolicy(policy, additional);
		else
			MvLog.error(this, "Must call load before this!");

		return this;
	}

	/**
	 * Without an earlier load this only logs, and neither the view nor the callback is touched.
	 */
	public void into(ImageView imageView, Callback callback) {
		if (isLoadCalled())
			mRequestCreator.into(imageView, callback);
		else
			MvLog.error(this, "Must call load before this!");
	}

	public void into(ImageView imageView) {
		if (isLoadCalled())
			mRequestCreator.into(imageView);
		else
			MvLog.error(this, "Must call load before this!");
	}

	public void into(Target target) {
		if (isLoadCalled())
			mRequestCreator.into(target);
		else
			MvLog.error(this, "Must call load before this!");
	}

	private boolean isLoadCalled() {
		return mRequestCreator != null;
	}

	public void cancelRequest(ImageView imageView) {
		if (isInitialized()) {
			mPicasso.cancelRequest(imageView);
		}
	}

	/**
	 * Counts 2 bytes per pixel for RGB_565 and 4 for every other config, so a 100x50 RGB_565
	 * bitmap counts 10,000 bytes. A null bitmap counts 0.
	 */
	static private int getBitmapBytes(Bitmap value) {
		int result;
		if (value == null) {
			result = 0;
		} else {
			int n = 1;
			if (value.getConfig() == Bitmap.Config.RGB_565)
				n = 2;
			else
				n = 4;

			result = value.getWidth() * value.getHeight() * n;
		}
		return result;
	}

	/**
	 * Keys in both maps are URLs passed through getStableKey, so get, set and clearCache(url)
	 * accept raw URLs and convert them first.
	 */
	private static class BitmapCache implements Cache {
		// soft ref
		private final ConcurrentHashMap<String, SoftReference<Bitmap>>
				mSoftCache = new ConcurrentHashMap<>();

		// lru
		private final LruCache<String, Bitmap> mLruCache;

		/**
		 * Largest bitmap byte size stored so far; it is only used for logging.
		 */
		private int mMaxBitmapSize;

		public BitmapCache(Context context) {
			final Point screenResolution = ScreenUtils.getScreenResolution(context);
			// Calculate the cache max size, which is 3 times as much as
			// the screen's pixels
			final int maxSize = screenResolution.x * screenResolution.y * 3;
			mLruCache = new LruCache<String, Bitmap>(maxSize) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return getBitmapBytes(value);
				}

				@Override
				protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
					// Only size-driven evictions reach the soft map; explicit remove calls arrive
					// with evicted false, so clearCache(url) does not refill it.
					if (evicted && oldValue != null) {
						// Throw the oldValue to soft cache
						mSoftCache.put(getStableKey(key), new SoftReference<>(oldValue));
					}
				}
			};

			MvLog.info(this, "LRU cache max size : %d bytes, size(%s %s)", mLruCache.maxSize(),
					screenResolution.x, screenResolution.y);
		}

		@Override
		public Bitmap get(String key) {
			key = getStableKey(key);
			Bitmap result = mLruCache.get(key);
			// On an LRU miss the soft map is tried; a reference the GC has cleared yields null. A
			// soft hit is returned without being moved back into the LRU map.
			if ((null == result)) {
				// Try to get from the soft cache
				SoftReference<Bitmap> ref = mSoftCache.get(key);
				if (ref != null) {
					result = ref.get();
				}

				if (result != null) {
					MvLog.debug(this, "SoftReference helps");
				}
			}
			return result;
		}

		@Override
		public void set(String urlLey, Bitmap bitmap) {
			String key = urlLey;
			// get checks both tiers, so a bitmap still held softly is not stored again in the LRU
			// map.
			if (get(key) != null) {
				MvLog.debug(this, "do not need to put repeated %s", key);
			} else {
				int bitmapSize = getBitmapBytes(bitmap);
				if (bitmapSize > mMaxBitmapSize) {
					mMaxBitmapSize = bitmapSize;
					MvLog.debug(this, "Max bitmap size is w %d h %d size %d , url %s",
							bitmap.getWidth(), bitmap.getHeight(), mMaxBitmapSize, urlLey);
				}
				key = getStableKey(key);
				mLruCache.put(key, bitmap);
			}
		}

		public void clear() {
		}

		public void clearCache() {
			// evictAll reports each entry as evicted, so entryRemoved moves every bitmap into the
			// soft map rather than discarding it.
			mLruCache.evictAll();
		}


		public void clearKeyUri(String keyPrefix) {
			MvLog.debug(this, "clear %s", keyPrefix);
		}

		/**
		 * Removes the URL from both tiers, so a later get for it returns null.
		 */
		public void clearCache(String url) {
			url = getStableKey(url);
			mLruCache.remove(url);
			mSoftCache.remove(url);
		}

		public int size() {
			return mLruCache.size();
		}

		public int maxSize() {
			return mLruCache.maxSize();
		}

		private static String getStableKey(String url) {
			return FileServerUtil.getUrlName(url);
		}
	}

	/**
	 * Calls instance(), so using it first builds Picasso and its cache.
	 */
	public static void clearCache(String picUrl) {
		PicassoWrapper instance = instance();
		BitmapCache cache = instance.mCache;
		if (null != cache) {
			cache.clearCache(picUrl);
		}
	}

	public static Bitmap peekCache(String picUrl) {
		PicassoWrapper instance = instance();
		BitmapCache cache = instance.mCache;
		return null != cache ? cache.get(picUrl) : null;
	}

	public static void clearCache() {
		clearCache(false);
	}

	/**
	 * The memory cache is always cleared; the disk directory is deleted only when removeDiskCache
	 * is true.
	 */
	public static void clearCache(boolean removeDiskCache) {
		PicassoWrapper instance = instance();
		BitmapCache cache = instance.mCache;
		if (null != cache) {
			cache.clearCache();
		}
		if (removeDiskCache) {
			removeDiskCache();
		}
	}

	private static void removeDiskCache() {
		File cacheDir = MiVipAppDelegate.getApp().getApplicationContext().getCacheDir();
		if (null != cacheDir) {
			File picassoCache = new File(cacheDir, PICASSO_CACHE_DIR);
			if (picassoCache.exists() && picassoCache.isDirectory()) {
				deleteDir(picassoCache);
			}
		}
	}

	/**
	 * Deletes depth-first and stops at the first child that cannot be deleted, returning false and
	 * leaving the remaining entries in place; a plain file is deleted directly.
	 */
	private static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	public static void dumpSize() {
		PicassoWrapper instance = instance();
		BitmapCache cache = instance.mCache;
		if (null != cache) {
			MvLog.info(PicassoWrapper.class, "cached size %s, max size is %s",
					cache.size(), cache.maxSize());
		}
	}
}
