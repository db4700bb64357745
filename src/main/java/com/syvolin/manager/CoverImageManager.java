/*
 * Loads bitmaps on a three-thread pool and hands them back to the thread that built this manager,
 * keeping decoded images in a soft-reference map keyed by URL. Most loaders go through
 * balanceBitmapMap. It first tries an encrypted file in save_dir, then downloads from a path under
 * COVER_URL, scales the image and writes an encrypted copy for next time. Encrypted files are
 * named with the key MD5Config.generatePassword derives from the URL plus '.dat'. They are made by
 * writing a temporary PNG, encrypting it with ImageUtil.aesEncrypt and deleting the PNG. A
 * separate static pair saves and reads one fixed-name encrypted image.
 */
package com.syvolin.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.syvolin.model.VipUser;
import com.syvolin.utils.ImageUtil;
import com.syvolin.utils.MD5Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CoverImageManager {
    public static String tempStickName = "temp_stick.png";
    public static String saveStickName = "save_stick.dat";
    public static String tempToSaveStickName = "temp.png";

    /**
     * Receives the finished bitmap together with the URL it was requested under, so one callback
     * can tell several requests apart.
     */
    public interface ImageCallback {
        void imageLoaded(Bitmap imageDrawable, String imageUrl);
    }

    /**
     * Base address that getImage prepends, so URLs passed to the loaders are paths relative to it.
     */
    final static String COVER_URL = "http://www.images.example/app/";
    //存放图片的url和相对应的bitmap(软引用版本)
    public Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
    // The pool's threads put into it while the main thread reads it.
    public Map<String, SoftReference<Bitmap>> softCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    private Context mContext;
    final static int mWidth = 200;
    final static int mHeight = 100;
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    /**
     * With no looper argument, this Handler binds to the looper of the thread that constructs the
     * manager. Posted results run there, so callbacks that touch views need the manager built on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * A cached bitmap is shown at once, but a fetch is still submitted on every call, so the view
     * can be set twice: first from the cache, then from user.getHeadImgBitmap. The cache key is
     * the user's small-image URL. Returns null; the result arrives only through the ImageView.
     */
    public Bitmap loadBitmap(Context mContext, final String save_dir, final VipUser user, final ImageView imageView, final int width, final int height) {
        final String key = user.getSmallImgUrl();
        this.mContext = mContext;
        if (softCache.containsKey(key)) {
            final Bitmap mbitmap = softCache.get(key).get();
            if (mbitmap != null) {
                imageView.setImageBitmap(mbitmap);
            }
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap mbitmap = user.getHeadImgBitmap(save_dir);
                    if (mbitmap != null) {
                        softCache.put(key, new SoftReference<Bitmap>(mbitmap));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(mbitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    // The task went through submit and its Future is not kept, so this rethrow is
                    // held in that Future and reaches no caller.
                    throw new RuntimeException(e);
                }
            }
        });
        return null;
    }

    /**
     * Unlike loadBitmap, a live cache entry ends the call, and the callback runs synchronously on
     * the caller's thread. On a miss, or when the soft reference was cleared, the image loads on
     * the pool, is cached, and the callback is posted to the handler. Nothing is called back if
     * loading yields null.
     */
    public void loadBitmapZone(Context mContext, final String save_dir, final String coverUrl, final ImageCallback callback, final int width, final int height) {
        this.mContext = mContext;
        if (softCache.containsKey(coverUrl)) {
            final Bitmap bitmap = softCache.get(coverUrl).get();
            if (bitmap != null) {
                callback.imageLoaded(bitmap, coverUrl);
                return;
            }
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap m_bitmap = balanceBitmapMap(save_dir, coverUrl, width, height);
                    if (m_bitmap != null) {
                        softCache.put(coverUrl, new SoftReference<Bitmap>(m_bitmap));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.imageLoaded(m_bitmap, coverUrl);
                            }
                        });
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Bypasses softCache both ways: every call loads through balanceBitmapMap and nothing is kept
     * in memory, only in the .dat file balanceBitmapMap may write. Returns null; the bitmap comes
     * through the callback.
     */
    public Bitmap loadBitmapSpecial(Context mContext, final String save_dir, final String imgUrl, final ImageCallback callback, final int width, final int height) {
        this.mContext = mContext;
        executorService.submit(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Bitmap mbitmap = balanceBitmapMap(save_dir, imgUrl, width, height);
                            if (mbitmap != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.imageLoaded(mbitmap, imgUrl);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
        return null;
    }

    public Bitmap loadBitmapSingle(Context mContext, final String save_dir, final String url, final ImageCallback callback, final int width, final int height) {
        this.mContext = mContext;
        executorService.submit(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bitmap mbitmap = balanceBitmapMap(save_dir, url, width, height);
                            if (mbitmap != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.imageLoaded(mbitmap, url);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
        return null;
    }

    /**
     * Width and height only shape a download: a bitmap found in the local .dat file is returned as
     * it was saved. A downloaded bitmap is written back before returning, so the next call for the
     * same url is served from disk.
     */
    public Bitmap balanceBitmapMap(String save_dir, String url, int width, int height) {
        Bitmap mbitmap = getBitmapFromLocalDat(save_dir, url);
        if (mbitmap != null) {
            return mbitmap;
        }
        mbitmap = getBitmapFromRemoteUrl(url, width, height);
        if (mbitmap != null) {
            saveStickEncryptToLocal(mbitmap, save_dir, url);
        }
        return mbitmap;
    }

    /**
     * The plain PNG is named with the url's key plus 'temp.png', and the encrypted result with the
     * key plus '.dat', which is the name getBitmapFromLocalDat looks for. Deleting any leftover
     * PNG first and the fresh one after encryption leaves only the .dat file behind.
     */
    public static void saveStickEncryptToLocal(Bitmap mbitmap, String save_dir, String url) {
        String saveName = MD5Config.generatePassword(url) + tempToSaveStickName;
        File tmpFile = new File(save_dir + File.separator + saveName);
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        ImageUtil.saveImgsAndOutNORecycle(mbitmap, save_dir, saveName);
        ImageUtil.aesEncrypt(save_dir + File.separator + saveName, save_dir + File.separator + MD5Config.generatePassword(url) + ".dat");
        tmpFile = new File(save_dir + File.separator + saveName);
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
    }

    private Bitmap getBitmapFromLocalDat(String save_dir, String url) {
        String saveName = MD5Config.generatePassword(url) + ".dat";
        File tmpFile = new File(save_dir + File.separator + saveName);
        // An empty .dat file counts as absent, so the caller falls back to downloading.
        if (tmpFile.exists() && tmpFile.length() > 0) {
            return getStickEncrypt(save_dir + File.separator + saveName);
        } else {
            return null;
        }
    }

    private Bitmap getBitmapFromRemoteUrl(String imgUrl, int width, int height) {
        Bitmap mbitmap = null;
        try {
            // On a non-200 reply getImage returns null, and reading its length throws into the
            // catch, so the method returns null.
            byte[] data = getImage(imgUrl);
            mbitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Scaling needs both sizes above zero; for example 200 by 0 keeps the decoded size.
            // createScaledBitmap ignores aspect ratio, so a 400x400 image asked for at 200x100 is
            // squashed.
            if (width > 0 && height > 0) {
                mbitmap = Bitmap.createScaledBitmap(mbitmap, width, height, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mbitmap;
    }

    public static byte[] getImage(String url) throws Exception {
        url = COVER_URL + url;
        URL path = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) path.openConnection();
        conn.setRequestMethod("GET");
        // A read waits at most 6 * 1000 = 6000 ms for data before timing out.
        conn.setReadTimeout(6 * 1000);
        if (conn.getResponseCode() == 200) {
            InputStream inStream = conn.getInputStream();
            byte[] bt = readStream(inStream);
            inStream.close();
            return bt;
        }
        return null;
    }

    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * Drops only the in-memory entry; the encrypted file stays on disk, so the next load reads it
     * back from there.
     */
    public void clearSoftReference(String key) {
        softCache.remove(key);
    }

    /**
     * Uses the fixed names temp_stick.png and save_stick.dat inside path, so every call targets
     * the same encrypted file.
     */
    public static void saveStickEncrypt(Bitmap stickBitmap, String path) {
        File mfile = new File(path + File.separator + tempStickName);
        if (mfile.exists()) {
            mfile.delete();
        }
        ImageUtil.saveImgsAndOut(stickBitmap, path, tempStickName);
        ImageUtil.aesEncrypt(path + File.separator + tempStickName, path + File.separator + saveStickName);
        mfile = new File(path + File.separator + tempStickName);
        if (mfile.exists()) {
            mfile.delete();
        }
    }

    public static Bitmap getStickEncrypt(String path) {
        File file = new File(path);
        if (file.exists()) {
            return ImageUtil.aesDecrypt(path);
        }
        return null;
    }

}
