/*
 * Fetches images by URL on new background threads and keeps successful results in a map of soft
 * references, so later requests for the same URL are answered at once. Results are stored and
 * delivered by posting to the main-thread Handler, which keeps every cache write on the UI thread.
 * displayImage builds on loadDrawable and uses the ImageView's tag to drop images that arrive
 * after the view was given another URL.
 */
package com.example.qfzs.gridimg;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/*
 * 异步图片加载类：后台线程下载图片，缓存后通过Handler回到UI线程回调
 */
public class AsyncImageLoader {
	//图片缓存，只在UI线程读写
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	//UI线程的Handler
	private Handler handler = new Handler(Looper.getMainLooper());

	/*
	 * 有缓存时直接返回图片；否则返回null，开线程下载，下载完在UI线程调用callback
	 * 下载失败时callback收到的drawable为null
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback callback) {
		SoftReference<Drawable> softReference = imageCache.get(imageUrl);
		if (softReference != null) {
			// The garbage collector may clear a soft reference under memory pressure; the image is
			// then downloaded again.
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		// Each miss starts its own thread; a failed download is not cached, so the next request
		// for that URL tries again.
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				handler.post(new Runnable() {
					public void run() {
						if (drawable != null) {
							imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
						}
						callback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	/*
	 * 在ImageView上显示网络图片，用tag记录当前图片地址，视图已被复用给别的图片时不设置
	 */
	public void displayImage(final ImageView imageView, String imageUrl) {
		imageView.setTag(imageUrl);
		// On a cache hit the image is set at once. On a miss loadDrawable returns null, which
		// clears any image a reused view still shows until the callback arrives.
		imageView.setImageDrawable(loadDrawable(imageUrl, new ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				if (imageDrawable != null && imageUrl.equals(imageView.getTag())) {
					imageView.setImageDrawable(imageDrawable);
				}
			}
		}));
	}

	/*
	 * 从网络读取图片，失败返回null
	 */
	private static Drawable loadImageFromUrl(String imageUrl) {
		InputStream is = null;
		try {
			URLConnection conn = new URL(imageUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			is = conn.getInputStream();
			return Drawable.createFromStream(is, "src");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/*
	 * 图片加载完成回调，drawable为null表示加载失败
	 */
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
