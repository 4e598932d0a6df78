/*
 * Static helpers for the app's cache directory, bundled assets, zip archives and a private
 * preferences file. Byte and bitmap caching resolve relative names against the cache dir, and the
 * string helpers put UTF-8 text on top of them. A static-resource version kept in preferences
 * decides when non-json cache entries are wiped and when a zip shipped in assets is copied into
 * the cache and extracted there. Extraction of cached zips runs on AsyncTask threads, either one
 * after another or in batches of up to ten. Completion is reported through a Runnable or a
 * CallbackWithResult.
 */
package jp.dorravel.loc.torsania.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;
import jp.dorravel.loc.torsania.app.util.log.LogChannel;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * ユーザーデータ保存管理メソッド郡。
 * <p>
 *
 */
@LogChannel(channel = AppLogChannel.IO)
public class Storage {
    /**
     * Batch size for unzipCacheFileParallel: at most this many extractions are started, and the
     * whole batch must finish before the next one is launched.
     */
    private static final int UNZIP_MAX_THREAD_POOL_SIZE = 10;

    /**
     * make instance of empty.
     */
    private Storage() {
    }

    /* ユーザーデータキャッシュの保存と取り出し＆削除 */

    // Storage Common Keys.
    public static final String SHARED_PREFERENCE_NAME = "storage";
    /**
     * Preference key holding the static-resource version; an absent value reads as 0, which
     * isEmptyStaticCacheVersion treats as unset.
     */
    public static final String KEY_STATIC_RESOURCE_VERSION = "static.version.int";
    /**
     * Threshold of 1024 * 1024 * 20 = 20,971,520 bytes, in the same unit as the thresh argument of
     * hasEnoughCacheSpace.
     */
    public static final long THRESH_ENOUGTH_CACHE_SIZE = 1024 * 1024 * 20; // 20MB

    /**
     * cache に画像を保存する
     *
     * @param context
     * @param dir
     * @param imageBitmap
     */
    public static boolean saveLocalCache(Context context, String dir, Bitmap imageBitmap, Bitmap.CompressFormat format) {
        boolean result = false;

        // The name is relative to the cache dir and may contain subfolders, e.g. "img/a.png"
        // becomes <cache>/img/a.png.
        File saveFile = new File(context.getCacheDir(), dir);

        // The directory computed from the target path is created first, because FileOutputStream
        // fails with FileNotFoundException when a parent folder is missing.
        String dirPath = FilePath.getDirectory(saveFile.getPath());
        File dirs = new File(dirPath);
        if (!dirs.exists()) {
            dirs.mkdirs();
        }
        try {
            FileOutputStream fos = new FileOutputStream(saveFile);
            // Quality 100 asks lossy formats for maximum quality; lossless formats such as PNG
            // ignore it. The boolean returned by compress is not checked, so result becomes true
            // whenever no exception is thrown.
            imageBitmap.compress(format, 100, fos);
            fos.close();
            result = true;
        } catch (FileNotFoundException e) {
            AppLog.e(Storage.class, "[storage] error save file not found : " + e);
        } catch (IOException e) {
            AppLog.e(Storage.class, "[storage] error save io  : " + e);
        }
        // false means the file could not be opened or written; the error is only logged.
        return result;
    }

    /**
     * cache にバイト配列を保存する
     *
     * @param context
     * @param dir
     * @param body
     */
    public static boolean saveLocalCache(Context context, String dir, byte[] body) {
        boolean result = false;

        // Same path handling as the bitmap overload: dir is relative to the cache directory, and
        // missing parents are created.
        File saveFile = new File(context.getCacheDir(), dir);

        String dirPath = FilePath.getDirectory(saveFile.getPath());
        File dirs = new File(dirPath);
        if (!dirs.exists()) {
            dirs.mkdirs();
        }
        try {
            FileOutputStream fos = new FileOutputStream(saveFile);
            // The whole array is written in one call; an empty array produces an empty file and
            // still returns true.
            fos.write(body);
            fos.close();
            result = true;
        } catch (FileNotFoundException e) {
            AppLog.e(Storage.class, "[storage] error save file not found : " + e);
        } catch (IOException e) {
            AppLog.e(Storage.class, "[storage] error save io  : " + e);
        }
        return result;
    }

    /**
     * キャッシュからバイト配列を読み込む
     *
     * @param context
     * @param dir
     * @return
     */
    public static byte[] loadLocalCache(Context context, String dir) {
        // Stays null when the file is missing or reading fails, so callers test for null instead
        // of catching.
        byte[] returnBytes = null;
        // The buffer below is sized from available() and filled by a single read call.
        File loadFile = new File(context.getCacheDir(), dir);
        try {
            // ファイル入力ストリームを作成
            FileInputStream fis = new FileInputStream(loadFile);

            // 読み込み用バッファを作成
            returnBytes = new byte[fis.available()];

            // ファイルからデータを読み出す
            fis.read(returnBytes);

            // ファイル入力ストリームを閉じる
            fis.close();

        } catch (FileNotFoundException e) {
            // Logged with android Log rather than AppLog, and then null is returned.
            Log.e("Load", "error load file not found : " + e);
        } catch (IOException e) {
            Log.e("Load", "error load file io : " + e);
        }
        return returnBytes;
    }

    /**
     * キャッシュ上のファイルを取得する。存在しなければnull
     *
     * @param context
     * @param dir
     * @return
     */
    public static File loadLocalCacheFile(Context context, String dir) {
        // Unlike hasLocalCache, this returns the File itself, or null when nothing exists at that
        // path; a directory also counts as existing.
        File loadFile = new File(context.getCacheDir(), dir);
        return (loadFile.exists() ? loadFile : null);
    }

    /**
     * Reads a cached file through loadLocalCache and decodes it as UTF-8; it returns null when the
     * file cannot be read.
     */
    public static String slurpLocalCache(Context context, String dir) {
        String s = null;
        byte[] bytes = loadLocalCache(context, dir);
        try {
            if (bytes != null) s = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    public static boolean spitLocalCache(Context context, String filename, String data) {
        boolean result = false;
        // getBytes uses the platform default charset, which is UTF-8 on Android, so
        // slurpLocalCache reads back the same text. A null data throws NullPointerException here.
        byte[] bytes = data.getBytes();
        result = saveLocalCache(context, filename, bytes);
        return result;
    }

    /**
     * ローカルキャッシュ上にファイルが存在するかどうかを調べる。
     *
     * @param context
     * @param dir
     * @return ファイルが存在あればtrue なければfalse
     */
    public static boolean hasLocalCache(Context context, String dir) {
        File loadFile = new File(context.getCacheDir(), dir);
        return loadFile.exists();
    }

    /**
     * Removes every file and subfolder below the cache directory but keeps the cache directory
     * itself.
     */
    public static void clearCache(Context context) {
        AppLog.e(Storage.class, "[storage] clear cache : %s", context.getCacheDir());
        File cacheDirFile = context.getCacheDir();
        if (cacheDirFile != null && cacheDirFile.isDirectory()) {
            clearSubCacheFiles(cacheDirFile);
        }
    }

    /**
     * Resource-only variant of clearCache: top-level entries whose name contains "json" are kept,
     * and everything else is removed.
     */
    public static void clearCacheResource(Context context) {
        AppLog.e(Storage.class, "[storage] clear cache resource");
        File cacheDirFile = context.getCacheDir();
        if (cacheDirFile != null && cacheDirFile.isDirectory()) {
            // json を含むファイルは残す
            File[] fileList = cacheDirFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File f, String name) {
                    // The filter sees only top-level names, so inside a removed folder even json
                    // files are deleted. For example, <cache>/data.json is kept but
                    // <cache>/img/data.json is not.
                    return !name.contains("json");
                }
            });
            for (File f : fileList) {
                // Top-level directories are emptied recursively but are themselves left in place.
                if (f.isDirectory()) {
                    clearSubCacheFiles(f);
                } else {
                    f.delete();
                }
            }
        }
    }


    /**
     * Depth-first delete: each subfolder is emptied before it is removed, because File.delete only
     * removes empty directories. dirFile itself is not deleted.
     */
    private static void clearSubCacheFiles(File dirFile) {
        if (dirFile == null) return;
        if (dirFile.isFile()) return;

        File[] cacheFiles = dirFile.listFiles();
        for (File cacheFile : cacheFiles) {
            if (cacheFile.isFile()) {
                if (cacheFile.exists()) {
                    AppLog.e(Storage.class, "[storage] removed %s", cacheFile.getPath());
                    cacheFile.delete();
                }
            } else {
                clearSubCacheFiles(cacheFile);
                cacheFile.delete();
            }
        }
    }

    /**
     * Returns 0 when no version has been stored.
     */
    public static int getStaticCacheVersion(Context context) {
        return prefs(context).getInt(KEY_STATIC_RESOURCE_VERSION, 0);
    }

    public static boolean isEmptyStaticCacheVersion(Context context) {
        return getStaticCacheVersion(context) <= 0;
    }

    /**
     * commit writes synchronously and blocks the calling thread until the value is persisted.
     */
    public static void setStaticCacheVersion(Context context, int version) {
        prefs(context).edit().putInt(KEY_STATIC_RESOURCE_VERSION, version).commit();
    }

    /**
     * Only a strictly larger version triggers cleanup. With 3 stored, a new version of 4 clears
     * the non-json resources and stores 4, while a new version of 3 or 2 does nothing.
     */
    public static void updateCacheWithClean(Context context, int newVersion) {
        int currentVersion = getStaticCacheVersion(context);
        if (newVersion > currentVersion) {
            clearCacheResource(context);
            setStaticCacheVersion(context, newVersion);
        }
    }

    /**
     * A size of -1 counts as not enough space; otherwise the available bytes must be at least
     * thresh, e.g. 25 MB free passes a 20 MB threshold.
     */
    public static boolean hasEnoughCacheSpace(Context context, long thresh) {
        long avs = getAvailableCacheSize(context);
        return avs != -1 && avs >= thresh;
    }

    public static long getAvailableCacheSize(Context context) {
        return getAvailableFileSize(context.getCacheDir());
    }

    /**
     * Returns the free bytes on the filesystem that holds the path, not the size of the folder.
     */
    private static long getAvailableFileSize(File file) {
        StatFs stat = new StatFs(file.getPath());

        // getAvailableBytes exists from API 18. Older devices multiply block size by free blocks,
        // casting both to long first so the product cannot overflow int, e.g. 4096 * 1,000,000
        // blocks is about 4 GB.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getAvailableBytes();
        } else {
            return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }
    }

    /**
     * Sums the sizes of all files below the cache dir recursively; getAvailableCacheSize reports
     * free space instead.
     */
    public static long getTotalCacheSize(Context context) {
        return getFileSize(context.getCacheDir());
    }

    /**
     * A null file counts as 0 and a plain file contributes its length, while a directory adds up
     * its children.
     */
    private static long getFileSize(File file) {
        if (file == null) return 0;
        if (file.isDirectory()) {
            long size = 0;
            for (File sub : file.listFiles()) {
                size += getFileSize(sub);
            }
            return size;
        } else {
            return file.length();
        }
    }


    /**
     * アプリに埋め込んだファイルをこのメソッドを利用して取り出す
     * <p>
     * assets/ 以下を参照する
     *
     * @param context
     * @param dir
     * @return
     */
    public static byte[] loadApplicationResource(Context context, String dir) {
        // Returns null when the asset is missing or unreadable; both catch blocks reset it
        // explicitly.
        byte[] returnBytes = null;


        // assetsから読み込むだけなのでメモリ空間上にファイルを展開
        AssetManager am = context.getResources().getAssets();
        // The asset is read fully into memory: the buffer is sized by available() and filled by
        // one read call.
        try {
            // ファイル入力ストリームを作成
            InputStream is = am.open(dir);

            // 読み込み用バッファを作成
            returnBytes = new byte[is.available()];

            // ファイルからデータを読み出す
            is.read(returnBytes);

            // ファイル入力ストリームを閉じる
            is.close();

        } catch (FileNotFoundException e) {
            returnBytes = null;
            AppLog.e(Storage.class, "[storage] error load assets file not found " + e);
        } catch (IOException e) {
            returnBytes = null;
            AppLog.e(Storage.class, "[storage] error load assets file IO " + e);
        }

        return returnBytes;
    }

    /**
     * 指定されたプロジェクトリソースが存在するか確認する。
     *
     * @param context
     * @param path    assets/以下のリソース指定
     * @return true 存在する, false 存在しない。
     */
    public static boolean hasApplicationResource(Context context, String path) {
        // Existence is tested by opening the asset, so any IOException, including
        // FileNotFoundException, yields false.
        boolean result = false;

        AssetManager am = context.getResources().getAssets();
        try {
            // ファイル入力ストリームを作成
            InputStream is = am.open(path);

            // The stream is opened only to probe for the asset, so it is closed straight away.
            is.close();

            result = true;

        } catch (FileNotFoundException e) {
            AppLog.e(Storage.class, "[storage] file not found " + e);
        } catch (IOException e) {
            AppLog.e(Storage.class, "[storage] !! IOException to check file : " + e);
        }

        return result;
    }

    /**
     * @param filename
     * @return
     */
    public static boolean isZipFile(String filename) {
        // Case-sensitive suffix test: "a.zip" is true, while "a.ZIP" and null are false.
        return filename != null && filename.endsWith(".zip");
    }

    /**
     * Strips one trailing ".zip", e.g. "res/pack.zip" becomes "res/pack". A path whose last four
     * characters are not ".zip", such as "pack.zip.bak", comes back unchanged, and null stays
     * null.
     */
    public static String getUnzipFilePath(String filepath) {
        String s = null;
        if (filepath == null) {
            s = null;
        } else {
            int idx = filepath.lastIndexOf(".zip");
            if (idx == filepath.length() - 4) {
                s = filepath.substring(0, idx);
            } else {
                s = filepath;
            }
        }
        return s;
    }

    /**
     * Extracts every entry of the archive at input into dest. A missing archive throws
     * IllegalStateException, but a ZipException is only logged and the method returns normally.
     */
    public static void unzipFile(String input, String dest, String seed) {
        File zipFile = new File(input);
        if (!zipFile.exists()) {
            AppLog.e(Storage.class, "[storage] unexist zipfile %s", input);
            throw new IllegalStateException("[storage] unexist zipfile " + input);
        }

        try {
            ZipFile file = new ZipFile(input);
            // The seed is applied only to encrypted archives; plain zips are extracted without it.
            if (file.isEncrypted()) {
                file.setPassword(seed);
            }

            file.extractAll(dest);
        } catch (ZipException e) {
            AppLog.e(Storage.class, "[storage] unzip failed %s", input);
            e.printStackTrace();
        }
    }

    /**
     * A null or missing source throws instead of returning false. With a seed the entry is
     * encrypted (AES-256) under it; without one it is not. Returns false only on ZipException.
     */
    public static boolean createZipFile(File srcFile, File destFile, String seed) {
        if (srcFile == null || !srcFile.exists()) {
            throw new IllegalStateException("[storage] un-exist zip file : " + srcFile);
        }

        boolean result = true;
        try {
            // destFile is opened as a zip4j archive, and srcFile is added to it with the
            // parameters built below.
            ZipFile file = new ZipFile(destFile.getPath());
            ZipParameters params = new ZipParameters();
            if (seed != null) {
                // 暗号化する
                params.setEncryptFiles(true);
                params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                params.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                params.setPassword(seed);
            }
            // 圧縮モードを指定する (deflate)
            params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            // 圧縮レベルを指定する
            params.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FAST);
            file.addFile(srcFile, params);
        } catch (ZipException e) {
            e.printStackTrace();
            result = false;
        }


        return result;
    }

    /**
     * Extracts a zip stored in the cache into the folder that holds it.
     */
    public static void unzipCacheFile(Context context, String zipFileName, String zipPassPhrase) {
        // default unzip.
        String src = new File(context.getCacheDir(), zipFileName).getPath();
        // dest is the folder part of zipFileName including its slash, e.g. "res/a.zip" extracts
        // into <cache>/res/. A name without "/" makes lastIndexOf return -1, so the substring is
        // empty and extraction goes into the cache dir itself.
        String dest = new File(context.getCacheDir(), zipFileName.substring(0, zipFileName.lastIndexOf("/") + 1)).getPath();

        unzipFile(src, dest, zipPassPhrase);
        AppLog.d(Storage.class, "[storage] unzipped %s -(%s)-> %s ", src, zipPassPhrase, dest);
    }

    /**
     * Extracts each listed cache zip in turn on one AsyncTask background thread, then runs
     * finishListener on the UI thread. unzipFile only logs a ZipException, so finishListener still
     * runs after one.
     */
    public static void unzipCacheFileSequence(final Context context, final List<String> zipFileList, final String zipPassPhrase, final Runnable finishListener) {
        // default unzip.

        AppLog.d(Storage.class, "[storage] unzipCacheFileSequence");
        (new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                for (String zipFileName : zipFileList) {
                    Storage.unzipCacheFile(context, zipFileName, zipPassPhrase); // single threaded.
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                AppLog.stopClock("unzip.sequence");
                finishListener.run();
            }
        }).execute();
        AppLog.startClock("unzip.sequence");

    }

    /**
     * Completion callback for the parallel unzip and the pre-install expansion. false means a
     * listed zip was missing, the version check failed or copying the asset failed.
     */
    public interface CallbackWithResult {
        public void onFinish(boolean isSucceed);
    }

    /**
     * Returns false only if starting the executor throws; the real outcome arrives later through
     * finishListener. A null or empty list reports success at once, on the calling thread.
     */
    public static boolean unzipCacheFileParallel(final Context context, final List<String> zipFileList, final String zipPassPhrase, final CallbackWithResult finishListener) {
        AppLog.d(Storage.class, "[storage] unzipCacheFileParallel");
        AppLog.startClock("unzip.parallel");
        if (zipFileList == null || zipFileList.isEmpty()) {
            finishListener.onFinish(true);
        } else {
            try {
                new UnzipParallelExecutor(context, zipPassPhrase, zipFileList, finishListener).exec();
            } catch (Exception e) {
                AppLog.e(Storage.class, "[storage] unzip failure with exception.");
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * 実際の指定されたパスからアセットを検索する。
     *
     * @param context
     * @param path
     * @return
     */
    public static boolean isExistAsset(final Context context, String path) {
        boolean result = false;
        try {
            InputStream is = context.getAssets().open(path);
            is.close();
            result = true;
        } catch (FileNotFoundException e) {
            result = false;
            AppLog.d(Storage.class, "[storage] isExistAsset false: %s", path);
        } catch (IOException e) {
            result = false;
            AppLog.d(Storage.class, "[storage] isExistAsset false: %s", path);
        }

        return result;
    }

    /**
     * Streams the asset into dstFile in 10 KB chunks, creating parent folders as needed and
     * overwriting any existing file. An IOException propagates to the caller.
     */
    public static void copyAsset2File(Context context, String srcFile, File dstFile) throws IOException {
        InputStream is = context.getAssets().open(srcFile);
        if (!dstFile.getParentFile().exists()) {
            dstFile.getParentFile().mkdirs();
        }
        FileOutputStream os = new FileOutputStream(dstFile);

        int length = 0;
        byte[] buffer = new byte[1024 * 10];
        while ((length = is.read(buffer)) >= 0) {
            os.write(buffer, 0, length);
        }
        os.close();
        is.close();
    }

    /**
     * On first run (stored version 0 or below) the given version is stored, so the check that
     * follows passes. The zip is then expanded only if staticCacheVersion is at least the stored
     * one. With 5 stored, a given 3 is skipped and reports false, while 5 or 7 is expanded. Apart
     * from the first-run case, the stored version is not changed here.
     */
    public static void expandPreInstallResourceZipPack(final Context context, final String storyResourceZipPath, final String zipPassword, final int staticCacheVersion, final CallbackWithResult callbackThreadCallback) {
        if (Storage.isEmptyStaticCacheVersion(context)) {
            Storage.setStaticCacheVersion(context, staticCacheVersion);
        }

        if (staticCacheVersion >= Storage.getStaticCacheVersion(context)) {
            expandPreInstallResourceZipPackWithoutVersionCheck(context, storyResourceZipPath, zipPassword, callbackThreadCallback);
        } else {
            AppLog.logw(AppLogChannel.IO, "[storage] pre-install resource ignored cause static version is low %d < %d", staticCacheVersion, Storage.getStaticCacheVersion(context));
            callbackThreadCallback.onFinish(false);
        }
    }

    /**
     * Copies the asset zip to the same relative path inside the cache, extracts it into the cache
     * root and reports the result on the UI thread. Only an IOException from the copy yields
     * false, because unzipFile logs a ZipException and returns normally.
     */
    public static void expandPreInstallResourceZipPackWithoutVersionCheck(final Context context, final String storyResourceZipPath, final String zipPassword, final CallbackWithResult callbackThreadCallback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The copy keeps the asset's relative path, so asset "pack/res.zip" lands at
                    // <cache>/pack/res.zip, and nothing here deletes it after extraction.
                    File cacheTmpFile = new File(context.getCacheDir(), storyResourceZipPath);
                    File cacheExpandDir = context.getCacheDir();
                    // asset to tmp cache.
                    Storage.copyAsset2File(context, storyResourceZipPath, cacheTmpFile);
                    // unzip.
                    Storage.unzipFile(cacheTmpFile.getPath(), cacheExpandDir.getPath(), zipPassword);
                } catch (IOException e) {
                    AppLog.e(Storage.class, "[storage] pre-install resource injection failure %s", storyResourceZipPath);
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                callbackThreadCallback.onFinish(aBoolean);
            }
        }.execute();
    }

    /**
     * ユーザーデータの端末ストレージ保存をつかさどるSharedPreferenceを取得するメソッド.
     *
     * @param context コンテキスト
     * @return SharedPreference
     */
    public static SharedPreferences prefs(Context context) {
        // All callers share one private file named "storage", which holds the static-resource
        // version.
        return context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Runs unzipCacheFile for the list in batches of UNZIP_MAX_THREAD_POOL_SIZE on AsyncTask's
     * shared thread pool. Each batch starts only after every task of the previous one has
     * finished.
     */
    private static class UnzipParallelExecutor {
        private Context mContext;
        private String mZipFilePassword;
        private List<String> mZipFileList;
        private CallbackWithResult mFinishListener;
        /**
         * Number of finished extractions across all batches; next also uses it to find batch
         * boundaries.
         */
        private int totalCount = 0;

        public UnzipParallelExecutor(final Context context, final String zipFilePassword, final List<String> zipFileList, final CallbackWithResult finishListener) {
            this.mZipFileList = zipFileList;
            this.mContext = context;
            this.mZipFilePassword = zipFilePassword;
            this.mFinishListener = finishListener;
        }

        public void exec() {
            AppLog.startClock("unzip.parallel");

            execWithLimit(0, UNZIP_MAX_THREAD_POOL_SIZE);
        }

        private void execWithLimit(final int from, final int limit) {
            // Rounds up to the next multiple of limit. With limit 10, from 0 gives 10 and from 10
            // gives 20, so each call launches at most one batch.
            final int to = limit * (from / limit + 1); // 次の limit の倍数まで.

            for (int i = from; i < to && i < mZipFileList.size(); i++) {
                final String zipFileName = mZipFileList.get(i);
                // A zip missing from the cache reports false and stops this loop; tasks already
                // started in the batch still run.
                if (Storage.hasLocalCache(mContext, zipFileName)) {
                    (new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            Storage.unzipCacheFile(mContext, zipFileName, mZipFilePassword); // single threaded.
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // onPostExecute runs on the UI thread, so completions are counted
                            // there one at a time.
                            next(limit);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    mFinishListener.onFinish(false);
                    break;
                }
            }
        }

        /**
         * Counts one finished task. The last one reports success, and each count that reaches a
         * multiple of limit opens the next batch. With 25 zips the batches are 0-9, 10-19 and
         * 20-24, and onFinish(true) fires when the count reaches 25.
         */
        private void next(final int limit) {
            synchronized (this) {
                AppLog.d(Storage.class, "[storage] unzipped %d", totalCount);
                totalCount++;
            }
            if (totalCount >= mZipFileList.size()) {
                AppLog.stopClock("unzip.parallel");
                mFinishListener.onFinish(true);
            } else if (totalCount % limit == 0) {
                execWithLimit(totalCount, limit);
            }
        }
    }

}
