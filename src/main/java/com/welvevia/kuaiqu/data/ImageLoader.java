package com.welvevia.kuaiqu.data;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

/**
 * Loads a local picture or a web picture into an ImageView off the main thread, through Universal
 * Image Loader: it samples to the view size, shows the loading and fail drawables and hands the
 * bitmap to the options' displayer. Called on the main thread.
 */
public class ImageLoader {
	private static ImageLoader mInstance;

	private ImageLoader(Context context) {
		com.nostra13.universalimageloader.core.ImageLoader uil = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		if (!uil.isInited()) {
			uil.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ImageLoader(context);
		}
		return mInstance;
	}

	/** path is a URL when options.fromNet is set, otherwise an absolute file path. */
	public void loadImage(String path, ImageView imageView, DisplayImageOptions options) {
		String uri = options.fromNet ? path : ImageDownloader.Scheme.FILE.wrap(path);
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, imageView, options.options);
	}
}
