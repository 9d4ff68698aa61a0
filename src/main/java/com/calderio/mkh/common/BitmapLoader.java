/*
 * Loads a bitmap for a URL from three places in turn: an in-memory map of soft references, a
 * same-named file in the photo directory, and then the network. Memory and disk hits are returned
 * at once. Otherwise loadBitmap returns null and a background thread downloads the image. That
 * thread caches the bitmap, posts it through a Handler to the listener, and writes it as a PNG
 * named after the last URL segment into the photo directory, which is where the disk lookup
 * searches.
 */
package com.calderio.mkh.common;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BitmapLoader {

	/**
	 * Keys are full image URLs. The values are soft references, so the garbage collector may
	 * reclaim the bitmaps under memory pressure, and get() then returns null.
	 */
	private Map<String, SoftReference<Bitmap>> cache = null;
	
	private static BitmapLoader instance;

	private BitmapLoader() {
		// Download threads write it while the UI thread reads it.
		cache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	}
	
	/**
	 * Creates the shared loader lazily, so every caller goes through one memory cache.
	 */
	public static BitmapLoader getInstance() {
		if (instance == null) {
			instance = new BitmapLoader();
		}
		return instance;
	}

	/**
	 * Returns null when the URL is malformed or the connection fails, and only prints the
	 * exception. The caller owns the returned stream and must close it.
	 */
	private InputStream openUrlStream(String imageUrl) {
		InputStream in = null;
		try {
			URL url = new URL(imageUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			in = conn.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return in;
	}

	/**
	 * The Handler is created with the calling thread's Looper, so this must be called from a
	 * thread that has one, such as the UI thread. On a download, listener.onImageLoaded runs on
	 * that same thread. A null or empty URL returns null and starts nothing.
	 */
	@SuppressLint("HandlerLeak")
	public Bitmap loadBitmap(final ImageView imageView, final String imageUrl,
			final ImageLoadListener listener) {

		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(imageUrl)) {
			// A key whose soft reference has been cleared skips the disk lookup and falls through
			// to a new download.
			if (cache.containsKey(imageUrl)) {
				SoftReference<Bitmap> softReference = cache.get(imageUrl);
				if ((bitmap = softReference.get()) != null) { // 从内存缓存读取
					return bitmap;
				}
			} else {
				String suffixName = imageUrl.substring(imageUrl.lastIndexOf("/")+1);
				File dir = new File(StoragePaths.photoDir);
				// listFiles returns null when the directory does not exist, and the disk step is
				// then skipped.
				File[] files = dir.listFiles();
				if (files != null) {
					int i = 0;
					while (i < files.length) {
						String fileName = files[i].getName();
						if (suffixName.equals(fileName)) {
							break;
						}
						i++;
					}
					if (i < files.length) {
						// Disk hits are decoded with down-sampling against a maximum side of 800
						// pixels. They are not added to the memory cache.
						bitmap = BitmapUtils.decodeSampledBitmap(StoragePaths.photoDir+suffixName, 800); // 从外部存储读取
						return bitmap;
					}					
				}				
			}

			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					listener.onImageLoaded(imageView, (Bitmap) msg.obj);
				}
			};

			new Thread() {
				public void run() {
					// If the connection fails or the stream cannot be decoded, the thread ends
					// without a message, so the listener is never called.
					InputStream in = openUrlStream(imageUrl);
					if (in != null) {
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (bitmap != null) {
							// 添加到内存缓存
							cache.put(imageUrl, new SoftReference<Bitmap>(
									bitmap));
							// 发送消息
							Message msg = handler.obtainMessage(0, bitmap);
							// The memory cache is filled and the listener notified before the file
							// is written, so delivery does not wait on disk I/O.
							handler.sendMessage(msg);

							// 将图片保存在外部存储
							File dir = new File(StoragePaths.photoDir);
							if (!dir.exists()) {
								dir.mkdirs();
							}
							// Uses the same naming rule as the disk lookup, so later lookups match
							// this file.
							File file = new File(StoragePaths.photoDir+imageUrl.substring(imageUrl.lastIndexOf("/")+1));
							if (!file.exists()) {
								try {
									file.createNewFile();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
							try {
								FileOutputStream fos = new FileOutputStream(file);
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
								fos.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

						}
					}
				};
			}.start();
		}

		return bitmap;
	}

	/**
	 * In loadBitmap this callback is used only on the download path, never for memory or disk
	 * hits.
	 */
	public interface ImageLoadListener {
		void onImageLoaded(ImageView imageView, Bitmap bitmap);
	}

}
