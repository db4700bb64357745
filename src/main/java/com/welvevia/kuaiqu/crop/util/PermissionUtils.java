package com.welvevia.kuaiqu.crop.util;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;

import com.welvevia.kuaiqu.utils.PermissionManager;

public class PermissionUtils {

	/**
	 * True when storage access is already granted. Otherwise asks for it with requestCode (the
	 * answer comes to the activity's onRequestPermissionsResult) and returns false. The last flag
	 * is not used.
	 */
	public static boolean haveGetPermissionForWrite(Context context, Activity activity, int requestCode, boolean showTip) {
		if (PermissionManager.hasStoragePermission(context)) {
			return true;
		}
		ActivityCompat.requestPermissions(activity, PermissionManager.getStoragePermissions(), requestCode);
		return false;
	}
}
