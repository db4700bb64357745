/*
 * Puts a finished video or audio file into shared media storage so the system gallery can list it.
 * On Android 10 and later, any entry with the same name in Movies or Music plus
 * GALLERY_FOLDER_NAME is deleted first. A new entry is then inserted hidden with IS_PENDING,
 * filled with the file's bytes and made visible. Older versions copy nothing: the media scanner is
 * pointed at the file where it already lies. No failure reaches the caller of the public methods.
 */
package com.welvevia.kuaiqu.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

/**
 * 媒体文件相册保存工具类
 * 支持视频和音频保存到系统相册，兼容Android 10+分区存储
 */
public class MediaSaveUtils {

    /**
     * Subfolder added under Movies or Music to build the RELATIVE_PATH of saved entries.
     */
    public static final String GALLERY_FOLDER_NAME = "裁剪切视频";
    
    /**
     * 保存视频到系统画廊
     * @param context 上下文
     * @param videoPath 视频文件路径
     */
    public static void saveVideoToGallery(Context context, String videoPath) {
        saveMediaToGallery(context, videoPath, MediaType.VIDEO);
    }

    /**
     * 保存音频到系统画廊
     * @param context 上下文
     * @param audioPath 音频文件路径
     */
    public static void saveAudioToGallery(Context context, String audioPath) {
        saveMediaToGallery(context, audioPath, MediaType.AUDIO);
    }

    /**
     * 通用保存方法
     * @param context 上下文
     * @param mediaPath 媒体文件路径
     * @param mediaType 媒体类型
     */
    private static void saveMediaToGallery(Context context, String mediaPath, MediaType mediaType) {
        // A null argument, a missing file or a zero-length file returns at once, with no signal to
        // the caller.
        if (context == null || mediaPath == null) return;
        
        File sourceFile = new File(mediaPath);
        if (!sourceFile.exists() || sourceFile.length() == 0) {
            return;
        }

        try {
            // Exceptions from both branches, including the one saveWithMediaStore rethrows after a
            // failed copy, are caught below and passed to L.l.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用 MediaStore
                saveWithMediaStore(context, sourceFile, mediaType);
            } else {
                // Android 9及以下使用 MediaScannerConnection
                String mimeType = mediaType == MediaType.VIDEO ? "video/mp4" : "audio/mp4";
                // The MIME type depends only on the media type, never on the file extension; the
                // null last argument registers no completion callback.
                MediaScannerConnection.scanFile(context,
                    new String[]{sourceFile.getAbsolutePath()},
                    new String[]{mimeType},
                    null);
            }
        } catch (Exception e) {
            // 静默失败，不影响主要功能
            L.l("saveMediaToGallery error: " + e.getMessage());
        }
    }

    /**
     * 使用MediaStore保存媒体文件到相册（Android 10+）
     */
    private static void saveWithMediaStore(Context context, File sourceFile, MediaType mediaType) throws Exception {
        String fileName = sourceFile.getName();
        String mimeType;
        String directory;
        Uri contentUri;

        // Each branch sets the folder, the collection URI and the MIME type together, all on the
        // primary external volume.
        if (mediaType == MediaType.VIDEO) {
            directory = Environment.DIRECTORY_MOVIES + File.separator + GALLERY_FOLDER_NAME;
            contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            mimeType = "video/mp4";
        } else {
            directory = Environment.DIRECTORY_MUSIC + File.separator + GALLERY_FOLDER_NAME;
            contentUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            mimeType = "audio/mp4";
        }

        ContentResolver resolver = context.getContentResolver();

        // 删除已存在的同名文件
        deleteExistingMedia(resolver, contentUri, fileName, directory, mediaType);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // IS_PENDING 1 keeps the entry hidden from other apps while it is written; it is cleared
        // only after a complete copy.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        // insert may return null; then nothing is written and the method returns normally.
        Uri uri = resolver.insert(contentUri, values);
        if (uri != null) {
            OutputStream out = null;
            FileInputStream fis = null;
            // Set only after the whole file is written and flushed. If read or write throws, the
            // entry is deleted and the exception propagates after the streams close.
            boolean written = false;
            try {
                out = resolver.openOutputStream(uri);
                if (out != null) {
                    fis = new FileInputStream(sourceFile);
                    // Copies in 8 KB chunks until read returns -1, so memory use does not grow
                    // with the file's size.
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = fis.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                    out.flush();
                    written = true;
                } else {
                    // 如果无法打开输出流，删除已创建的URI记录
                    resolver.delete(uri, null, null);
                }
            } catch (Exception e) {
                // The partly written entry is removed before rethrowing, so no incomplete file
                // stays in the collection.
                resolver.delete(uri, null, null);
                throw e;
            } finally {
                // 关闭流资源
                if (fis != null) {
                    // The input stream is closed before the output stream, and close errors are
                    // ignored so they cannot replace an earlier exception.
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                        // 忽略关闭异常
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ignored) {
                        // 忽略关闭异常
                    }
                }
            }

            // If the copy fails, the entry is gone and nothing is published.
            if (written) {
                // 标记文件已完成
                values.clear();
                // values is reused after clear, so the update changes only IS_PENDING.
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            }
        }
    }

    /**
     * 删除已存在的同名媒体文件
     */
    private static void deleteExistingMedia(ContentResolver resolver, Uri contentUri, 
                                          String fileName, String directory, MediaType mediaType) {
        try {
            String selection;
            String[] selectionArgs;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore stores RELATIVE_PATH with a trailing separator, so "/" is appended to
                // match; the name and the folder must both match for a delete.
                selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + 
                           MediaStore.MediaColumns.RELATIVE_PATH + "=?";
                selectionArgs = new String[]{fileName, directory + "/"};
            } else {
                selection = MediaStore.MediaColumns.DISPLAY_NAME + "=?";
                selectionArgs = new String[]{fileName};
            }
            
            resolver.delete(contentUri, selection, selectionArgs);
        } catch (Exception e) {
            // A failed delete is passed to L.l, and the save goes on to insert anyway.
            L.l("deleteExistingMedia error: " + e.getMessage());
        }
    }

    /**
     * 媒体类型枚举
     */
    private enum MediaType {
        /**
         * Selects folder, collection and MIME type in saveWithMediaStore, and the scanner MIME
         * type on older versions.
         */
        VIDEO, AUDIO
    }
}
