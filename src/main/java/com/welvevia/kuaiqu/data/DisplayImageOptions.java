package com.welvevia.kuaiqu.data;

/**
 * Options of one ImageLoader call. A thin wrapper over Universal Image Loader's options, plus
 * fromNet: whether the path is a web URL rather than a local file.
 */
public class DisplayImageOptions {
	public boolean fromNet;

	final com.nostra13.universalimageloader.core.DisplayImageOptions options;

	private DisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
		this.options = options;
	}

	public static class Builder {
		private final com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder =
				new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

		public Builder showImageOnLoading(int drawableRes) {
			builder.showImageOnLoading(drawableRes);
			return this;
		}

		public Builder showImageOnFail(int drawableRes) {
			builder.showImageOnFail(drawableRes);
			return this;
		}

		public Builder cacheInMemory(boolean cache) {
			builder.cacheInMemory(cache);
			return this;
		}

		public Builder cacheOnDisk(boolean cache) {
			builder.cacheOnDisk(cache);
			return this;
		}

		public Builder displayer(MatrixBitmapDisplayer displayer) {
			builder.displayer(displayer);
			return this;
		}

		public DisplayImageOptions build() {
			return new DisplayImageOptions(builder.build());
		}
	}
}
