/*
 * Shows images in an ImageView by trying, in turn, the shared BitmapCache, a local file decoded on
 * the calling thread, and a file decoded on a fixed pool of five threads and handed back through a
 * Handler. Decoded bitmaps go into the cache under the path they were read from. A bundled default
 * picture is shown when local decoding throws. The single instance from getInstance owns the
 * executor that loadAsync submits to.
 */
package finance.yimi.com.finance.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import finance.yimi.com.finance.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ImageLoader utils
 */
public class ImageLoader {

	private static final int THREAD_POOL_SIZE = 5;


	
	private  ImageLoader() {
		if (executor == null) {
			executor =Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		}
	}
	
	public void restartExecutor() {
		if (executor != null) {
			// shutdownNow interrupts running loads and drops queued ones, so their bitmaps are
			// never posted. Nothing happens while executor is null.
			executor.shutdownNow();
			executor = null;
			executor =Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		}
	}
	
	private static ImageLoader instance = null;
	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}
	
	/**
	 * 缓存位图
	 * @param url
	 * @param bitmap
	 */
	public void cacheBitmap(String url , Bitmap bitmap) {
		if (TextUtils.isEmpty(url) || bitmap == null) {
			return;
		}
		BitmapCache.getInstance().put(url, bitmap ,true);
	}

	/**
	 * 显示图片
	 * @param view
	 * @param path 本地文件的绝对路径
	 * @param imagePath 备用图片路径（异步加载）
	 */
	public void displayImage(ImageView view, String path , String imagePath) {
		if (TextUtils.isEmpty(path) && TextUtils.isEmpty(imagePath)){
			return;
		}
		
		boolean local = false;
		// A non-empty path is preferred as the key. imagePath is then both the fallback key and
		// the file that loadAsync decodes.
		String key = imagePath;
		if (!TextUtils.isEmpty(path)) {
			key = path;
			local = true;
		}
		
		try {
			Bitmap bits = null;
			if ((bits = BitmapCache.getInstance().get(key)) != null) {
				view.setImageBitmap(BitmapCache.getInstance().get(key));
			} else {
				try {
					// 是否本地图片
					if (local) {
						bits = BitmapFactory.decodeFile(path);
						if (bits == null) {
							// An undecodable local file falls back to loading imagePath on the
							// pool and returns at once.
							loadAsync(view, imagePath);
							return;
						} else {
							cacheBitmap(key, bits);
						}
                    }else {
						// 本地加载
						loadAsync(view,imagePath);
						return;
					}
				} catch (Exception e) {
					// ignore
				} 

				// bits is null here only when decoding threw. The default picture is then cached
				// under "default_pic", not under key, so the next call for this key tries to
				// decode again.
				if (bits == null) {
					bits = BitmapFactory.decodeResource(view.getResources(),
							R.mipmap.default_pic);
					cacheBitmap("default_pic", bits);
				} else {
					cacheBitmap(key, bits);
				}

                view.setTag("itemView_can_resue");
                view.setImageBitmap(null);
				view.setImageBitmap(bits);
			}
		} catch (OutOfMemoryError e) {
		}
	}
	public  Bitmap decodeSampledFile(String path) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills only the width and height in options. The stream is reopened
		// afterwards because this read has consumed it.
		options.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();

		int scale = 0;
		if (options.outHeight > 256 || options.outWidth > 256) {

			// Example: a 1000x600 image needs scale 2, since 1000>>2 = 250 and 600>>2 = 150.
			// inSampleSize is therefore 4, giving about 250x150.
			while ((options.outWidth >> scale) > 256
					|| (options.outHeight >> scale) > 256) {
				scale += 1;
			}
		}
		in = new BufferedInputStream(new FileInputStream(new File(path)));

		options.inSampleSize = (int) Math.pow(2.0, scale);
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}

	public class LoadTask implements Runnable {

		String imagePath = null;
		Handler handler = null;
		public LoadTask(String imagePath, Handler handler) {
			this.imagePath = imagePath;
			this.handler = handler;
		}
		@Override
		public void run() {
			if (imagePath != null) {
				// Locks on the String object itself, so only tasks that share that exact instance
				// run one after another.
				synchronized (imagePath) {
					try {
						Bitmap bits = decodeSampledFile(imagePath);
						if (bits != null) {
							// The code 1000 is the one the Handler in loadAsync checks for.
							handler.sendMessage(handler.obtainMessage(1000, bits));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private ExecutorService executor = null;
	public void loadAsync(final ImageView view, final String imagePath) {
		// new Handler() binds to the calling thread's Looper. loadAsync must therefore be called
		// on a thread that has one, normally the UI thread, and handleMessage runs there.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1000 && msg.obj != null) {
					view.setTag("itemView_can_resue");
					view.setImageBitmap(null);
					view.setImageBitmap((Bitmap) msg.obj);
					// Cached under imagePath, the key displayImage looks up when no local path is
					// given.
					cacheBitmap(imagePath, (Bitmap) msg.obj);
				}
			}
		};
		executor.submit(new LoadTask(imagePath, handler));
	}
}
