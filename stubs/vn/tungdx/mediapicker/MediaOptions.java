package vn.tungdx.mediapicker;

/**
 * Stand-in for the media picker library's MediaOptions. The stand-in picker always lists videos and
 * returns one, which is what the options the app builds ask for.
 */
public class MediaOptions {
	public static class Builder {
		public Builder selectVideo() {
			return this;
		}

		public Builder canSelectMultiVideo(boolean canSelectMulti) {
			return this;
		}

		public MediaOptions build() {
			return new MediaOptions();
		}
	}
}
