package net.welnebex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One image cache for the whole app that sets downloaded images straight on ImageViews. The
 * downloads and the cache are an ImageCache's; this class keeps which URL each view last asked for,
 * so a recycled view gets only its latest image. All its work runs on the main thread.
 */
public class ImageCacheGeneral implements ImageCache.ImageDownloadCompletedListener
{
	private static ImageCacheGeneral instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final WeakHashMap<ImageView, String> targets = new WeakHashMap<ImageView, String>();
	private ImageCache cache = new ImageCache(this);

	private ImageCacheGeneral()
	{
	}

	public static synchronized ImageCacheGeneral getInstance(Context context)
	{
		if (instance == null)
			instance = new ImageCacheGeneral();
		return instance;
	}

	/**
	 * Shows the image for url in target, downloading it first if needed. A null target only fills
	 * the cache. Callable from any thread.
	 */
	public void startDownload(final String url, final ImageView target)
	{
		if (Utils.stringIsNullOrEmpty(url))
			return;
		runOnMain(new Runnable()
		{
			public void run()
			{
				if (target != null)
					targets.put(target, url);
				Bitmap image = cache.getImageForUrl(url);
				if (image != null)
				{
					if (target != null)
					{
						target.setImageBitmap(image);
						targets.remove(target);
					}
				}
				else
				{
					cache.startDownload(url, 0);
				}
			}
		});
	}

	/**
	 * Drops the pending downloads, the views waiting for them and the cached images; the instance
	 * stays usable.
	 */
	public void cancelDownloads()
	{
		runOnMain(new Runnable()
		{
			public void run()
			{
				targets.clear();
				cache.cancelDownloads();
				cache = new ImageCache(ImageCacheGeneral.this);
			}
		});
	}

	public void imageDownloaded(String imageUrl, List<Long> indexes, Bitmap image)
	{
		List<ImageView> done = new ArrayList<ImageView>();
		for (Map.Entry<ImageView, String> entry : targets.entrySet())
		{
			if (imageUrl.equals(entry.getValue()))
				done.add(entry.getKey());
		}
		for (ImageView view : done)
		{
			view.setImageBitmap(image);
			targets.remove(view);
		}
	}

	private void runOnMain(Runnable r)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			mainHandler.post(r);
	}
}
