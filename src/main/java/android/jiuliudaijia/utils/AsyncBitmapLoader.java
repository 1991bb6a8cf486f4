/*
 * Downloads images off the main thread and caches them per URL as soft references, so the
 * collector may drop them when memory runs low. The singleton shares one map across all callers.
 * Every read and write of that map locks on it, because worker threads insert into it while the UI
 * thread reads and removes. getBitmap either returns a cached bitmap at once, or returns null and
 * later delivers the result through ImageCallBack on the activity's UI thread. releaseBitmap drops
 * an entry and recycles its bitmap.
 */
package android.jiuliudaijia.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.jiuliudaijia.R;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步加载网络图片，加载过的图片按地址缓存在内存中
 */
public class AsyncBitmapLoader {
	private static AsyncBitmapLoader instance;
	private final Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

	private AsyncBitmapLoader() {
	}

	public static synchronized AsyncBitmapLoader getInstance() {
		if (instance == null) {
			instance = new AsyncBitmapLoader();
		}
		return instance;
	}

	/**
	 * 缓存中有则直接返回；否则先显示默认图片，在后台下载，下载完成后在界面线程回调；失败时显示加载失败图片，回调的图片为 null
	 */
	public Bitmap getBitmap(final Activity activity, final ImageView imageView,
			final String imageURL, int defaultResId, final ImageCallBack imageCallBack) {
		synchronized (imageCache) {
			SoftReference<Bitmap> ref = imageCache.get(imageURL);
			// A cleared soft reference or a recycled bitmap counts as a miss and leads to a fresh
			// download.
			if (ref != null && ref.get() != null && !ref.get().isRecycled()) {
				return ref.get();
			}
		}
		imageView.setBackgroundResource(defaultResId);
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(imageURL)
							.openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					InputStream is = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bitmap != null) {
					synchronized (imageCache) {
						imageCache.put(imageURL, new SoftReference<Bitmap>(bitmap));
					}
				}
				final Bitmap result = bitmap;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (result == null) {
							imageView.setBackgroundResource(R.drawable.ic_laodfail);
						}
						imageCallBack.imageLoad(imageView, result);
					}
				});
			}
		}.start();
		// null here means the image will arrive through the callback, not that loading failed.
		return null;
	}

	/**
	 * 从缓存中移除并回收该地址的图片
	 */
	public void releaseBitmap(String imageURL) {
		SoftReference<Bitmap> ref;
		synchronized (imageCache) {
			ref = imageCache.remove(imageURL);
		}
		if (ref != null && ref.get() != null && !ref.get().isRecycled()) {
			ref.get().recycle();
		}
	}

	public interface ImageCallBack {
		void imageLoad(ImageView imageView, Bitmap bitmap);
	}
}
