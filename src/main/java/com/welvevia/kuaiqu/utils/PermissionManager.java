/*
 * Drives runtime permission requests for storage, camera and audio through one callback interface.
 * Each request method checks the current grants and, if nothing is missing, reports success at
 * once. Otherwise it shows a non-cancelable rationale dialog. Cancel reports a denial; confirm
 * starts the system request. The system's answer reaches this class only when the Activity
 * forwards it to onRequestPermissionsResult with the same request code and a callback. That method
 * sorts the outcome into granted, denied or permanently denied, and the last case also opens a
 * dialog leading to the app's settings page.
 */
package com.welvevia.kuaiqu.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syvolin.caijiandashi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 权限管理工具类
 * 统一集中管理所有权限请求和处理流程
 */
public class PermissionManager {

    /**
     * These codes link each rationale dialog, the system request and its later result.
     * showGoToSettingsDialog picks its text by them, and any other code, REQUEST_CODE_ALL
     * included, gets the default message.
     */
    public static final int REQUEST_CODE_STORAGE = 100;
    public static final int REQUEST_CODE_CAMERA = 101;
    public static final int REQUEST_CODE_AUDIO = 102;
    public static final int REQUEST_CODE_CAMERA_STORAGE = 103;
    public static final int REQUEST_CODE_ALL = 104;

    /**
     * 权限请求回调接口
     */
    public interface PermissionCallback {
        /**
         * Each finished flow ends in one of these three. Granted means nothing was missing. Denied
         * means the user cancelled the rationale or refused in the system dialog. Permanently
         * denied means the system will no longer ask.
         */
        void onPermissionGranted(int requestCode);
        void onPermissionDenied(int requestCode, List<String> deniedPermissions);
        void onPermissionPermanentlyDenied(int requestCode, List<String> permanentlyDeniedPermissions);
    }

    // =============== 权限检查方法 ===============

    /**
     * 检查存储权限
     */
    public static boolean hasStoragePermission(Context context) {
        // On 13+, images or video alone is enough and audio is not checked; below 13, read and
        // write must both be granted. Example: on 13+ with only video granted this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 分离了图片、视频和音频权限
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED ||
                   ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                   ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * 检查相机权限
     */
    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查录音权限
     */
    public static boolean hasAudioPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    // =============== 获取权限数组 ===============

    /**
     * 获取存储权限数组
     */
    public static String[] getStoragePermissions() {
        // The 13+ set also asks for audio, which hasStoragePermission ignores;
        // onRequestPermissionsResult allows for that difference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO
            };
        } else {
            return new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
    }

    // =============== 权限说明文案 ===============

    /**
     * 获取存储权限说明
     */
    public static String getStoragePermissionRationale(Context context) {
        // The text depends on the API level so it matches the permissions getStoragePermissions
        // will request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return "软件需要访问您的媒体文件（图片、视频、音频）才能正常使用相关功能。";
        } else {
            return "软件需要读写存储权限才能创建运行目录和保存文件，否则有些功能可能无法正常运行。";
        }
    }

    /**
     * 获取相机权限说明
     */
    public static String getCameraPermissionRationale() {
        return "软件需要相机权限才能拍摄照片和视频。";
    }

    /**
     * 获取录音权限说明
     */
    public static String getAudioPermissionRationale() {
        return "软件需要录音权限才能录制音频。";
    }

    // =============== 权限请求方法 ===============

    /**
     * 请求存储权限
     */
    public static void requestStoragePermission(final Activity activity, final PermissionCallback callback) {
        // When storage is already granted, the callback runs synchronously and no dialog appears.
        if (hasStoragePermission(activity)) {
            if (callback != null) {
                callback.onPermissionGranted(REQUEST_CODE_STORAGE);
            }
            return;
        }

        // 显示权限说明对话框
        new AlertDialog.Builder(activity)
                .setTitle(R.string.warm_info)
                .setMessage(getStoragePermissionRationale(activity))
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String[] permissions = getStoragePermissions();
                        // Confirm only starts the system request. Its outcome arrives in the
                        // Activity's onRequestPermissionsResult, which must forward it to this
                        // class for the callback to hear of it.
                        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_STORAGE);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callback != null) {
                            List<String> deniedList = new ArrayList<>();
                            // Cancel reports the marker "storage" rather than permission names.
                            // The camera and audio methods report real names, so a callback can
                            // see both kinds of entry.
                            deniedList.add("storage");
                            callback.onPermissionDenied(REQUEST_CODE_STORAGE, deniedList);
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 请求相机权限
     */
    public static void requestCameraPermission(final Activity activity, final PermissionCallback callback) {
        if (hasCameraPermission(activity)) {
            if (callback != null) {
                callback.onPermissionGranted(REQUEST_CODE_CAMERA);
            }
            return;
        }

        // 显示权限说明对话框
        new AlertDialog.Builder(activity)
                .setTitle(R.string.warm_info)
                .setMessage(getCameraPermissionRationale())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(activity, 
                                new String[]{Manifest.permission.CAMERA}, 
                                REQUEST_CODE_CAMERA);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callback != null) {
                            List<String> deniedList = new ArrayList<>();
                            deniedList.add(Manifest.permission.CAMERA);
                            callback.onPermissionDenied(REQUEST_CODE_CAMERA, deniedList);
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 请求录音权限
     */
    public static void requestAudioPermission(final Activity activity, final PermissionCallback callback) {
        // Same shape as requestCameraPermission, with RECORD_AUDIO and REQUEST_CODE_AUDIO.
        if (hasAudioPermission(activity)) {
            if (callback != null) {
                callback.onPermissionGranted(REQUEST_CODE_AUDIO);
            }
            return;
        }

        // 显示权限说明对话框
        new AlertDialog.Builder(activity)
                .setTitle(R.string.warm_info)
                .setMessage(getAudioPermissionRationale())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                REQUEST_CODE_AUDIO);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callback != null) {
                            List<String> deniedList = new ArrayList<>();
                            deniedList.add(Manifest.permission.RECORD_AUDIO);
                            callback.onPermissionDenied(REQUEST_CODE_AUDIO, deniedList);
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 同时请求相机和存储权限
     */
    public static void requestCameraAndStoragePermission(final Activity activity, final PermissionCallback callback) {
        // Both checks happen up front; the shortcut grant and the dialog text depend on them.
        boolean needCamera = !hasCameraPermission(activity);
        boolean needStorage = !hasStoragePermission(activity);

        if (!needCamera && !needStorage) {
            if (callback != null) {
                callback.onPermissionGranted(REQUEST_CODE_CAMERA_STORAGE);
            }
            return;
        }

        // 构建说明文案
        StringBuilder message = new StringBuilder();
        if (needCamera) {
            // Only the camera missing gives the camera text followed by two newlines. Both missing
            // gives the camera text, a blank line, then the storage text.
            message.append(getCameraPermissionRationale()).append("\n\n");
        }
        if (needStorage) {
            message.append(getStoragePermissionRationale(activity));
        }

        // 显示权限说明对话框
        new AlertDialog.Builder(activity)
                .setTitle(R.string.warm_info)
                .setMessage(message.toString())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The list is rebuilt at click time from fresh checks, not from needCamera
                        // and needStorage, so grants that changed while the dialog was open are
                        // left out.
                        List<String> permissions = new ArrayList<>();
                        if (!hasCameraPermission(activity)) {
                            permissions.add(Manifest.permission.CAMERA);
                        }
                        if (!hasStoragePermission(activity)) {
                            String[] storagePermissions = getStoragePermissions();
                            for (String permission : storagePermissions) {
                                permissions.add(permission);
                            }
                        }
                        ActivityCompat.requestPermissions(activity,
                                permissions.toArray(new String[0]),
                                REQUEST_CODE_CAMERA_STORAGE);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callback != null) {
                            List<String> deniedList = new ArrayList<>();
                            if (!hasCameraPermission(activity)) {
                                deniedList.add(Manifest.permission.CAMERA);
                            }
                            if (!hasStoragePermission(activity)) {
                                // Same "storage" marker as requestStoragePermission, while the
                                // camera entry is the real permission name.
                                deniedList.add("storage");
                            }
                            callback.onPermissionDenied(REQUEST_CODE_CAMERA_STORAGE, deniedList);
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    // =============== 权限结果处理 ===============

    /**
     * 处理权限请求结果
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, 
                                                String[] permissions, int[] grantResults, 
                                                PermissionCallback callback) {
        // The loop assumes grantResults is at least as long as permissions. Empty arrays, a
        // request the system cancelled, grant nothing: they are reported as denied. A storage
        // permission that hasStoragePermission can do without (audio on 13+) is no denial while
        // that check passes.
        List<String> deniedPermissions = new ArrayList<>();
        List<String> permanentlyDeniedPermissions = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            // Example on 13+: images and video granted, audio refused, gives grantResults [0, 0,
            // -1]. Audio is skipped because hasStoragePermission is true, so the list stays empty
            // and onPermissionGranted runs.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !(Arrays.asList(getStoragePermissions()).contains(permissions[i]) && hasStoragePermission(activity))) {
                deniedPermissions.add(permissions[i]);
                // After a refusal, false here is read as the system no longer asking, so the
                // permission also goes to the permanent list.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    permanentlyDeniedPermissions.add(permissions[i]);
                }
            }
        }

        // Branch order matters: one permanent refusal outweighs ordinary refusals in the same
        // result. An empty result reaches the last branch with an empty list.
        if (permissions.length > 0 && deniedPermissions.isEmpty()) {
            // 所有权限都授予了
            if (callback != null) {
                callback.onPermissionGranted(requestCode);
            }
        } else if (!permanentlyDeniedPermissions.isEmpty()) {
            // 有权限被永久拒绝
            if (callback != null) {
                callback.onPermissionPermanentlyDenied(requestCode, permanentlyDeniedPermissions);
            }
            // The settings dialog appears whether or not a callback was given.
            showGoToSettingsDialog(activity, requestCode);
        } else {
            // 有权限被拒绝，但可以再次请求
            if (callback != null) {
                callback.onPermissionDenied(requestCode, deniedPermissions);
            }
        }
    }

    /**
     * 显示去设置页面的提示对话框
     */
    private static void showGoToSettingsDialog(final Activity activity, int requestCode) {
        String message;
        // Only the message depends on the request code; the buttons are the same for every code.
        switch (requestCode) {
            case REQUEST_CODE_STORAGE:
                message = "您已拒绝存储权限且不再询问，请在设置中手动开启权限，否则软件无法正常使用。";
                break;
            case REQUEST_CODE_CAMERA:
                message = "您已拒绝相机权限且不再询问，请在设置中手动开启权限。";
                break;
            case REQUEST_CODE_AUDIO:
                message = "您已拒绝录音权限且不再询问，请在设置中手动开启权限。";
                break;
            case REQUEST_CODE_CAMERA_STORAGE:
                message = "您已拒绝必要权限且不再询问，请在设置中手动开启权限。";
                break;
            default:
                message = "您已拒绝权限且不再询问，请在设置中手动开启权限。";
                break;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.warm_info)
                .setMessage(message)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Leaves the app for its system settings page; no result comes back to
                        // this class, so a caller must check again on return.
                        goToSettings(activity);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 跳转到应用设置页面
     */
    public static void goToSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package-scheme URI names this app, so the details page opens for it and not for
        // another app.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }
}
