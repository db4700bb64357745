package com.syvolin.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syvolin.manager.CoverImageManager;
import com.syvolin.utils.MD5Config;

import java.io.File;
import java.net.URL;

/**
 * One entry of the server's VIP list, with its head image.
 */
public class VipUser {
	private final int endTime; // end of the VIP time (seconds), 0 when none
	private final String username;
	private final String nickname;
	private final String headImgUrl;

	public VipUser(int endTime, String username, String nickname, String headImgUrl) {
		this.endTime = endTime;
		this.username = username;
		this.nickname = nickname;
		this.headImgUrl = headImgUrl;
	}

	public String getUsername() {
		return username;
	}

	public String getNickname() {
		return nickname;
	}

	/** The server's head images are already small, so this is the head image's own URL. */
	public String getSmallImgUrl() {
		return headImgUrl;
	}

	/**
	 * Blocking. The image is kept encrypted in saveDir (as CoverImageManager keeps its covers) and
	 * downloaded only when it is not there. null when the answer is not a picture.
	 */
	public Bitmap getHeadImgBitmap(String saveDir) throws Exception {
		String url = getSmallImgUrl();
		Bitmap bitmap = CoverImageManager.getStickEncrypt(saveDir + File.separator + MD5Config.generatePassword(url) + ".dat");
		if (bitmap == null) {
			byte[] data = CoverImageManager.readStream(new URL(url).openStream());
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null) {
				CoverImageManager.saveStickEncryptToLocal(bitmap, saveDir, url);
			}
		}
		return bitmap;
	}
}
