/*
 * Process-wide Application that runs setup when the app starts. onCreate stores the instance in a
 * static field before setup runs. Setup then initializes the crash handler, configures the
 * Universal Image Loader singleton with memory and disk caches, and builds two display-option sets
 * for callers to fetch. The image loader must be initialized before any image is displayed, and
 * getInstance returns null until onCreate has run.
 */
package com.galletor.yikouguo.common;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.tools.CrashHandler;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.IOException;

public class InitAppliction extends Application {
    /**
     * Set in onCreate; static so code without a Context can reach the Application and its option
     * sets.
     */
    private static InitAppliction mInstance = null;

    private DisplayImageOptions options;

    private DisplayImageOptions options_heard;

    /**
     * 超时时间：8秒
     */
    private static int TIMEOUT = 8000;

    public DisplayImageOptions getOptions() {
        return options;
    }

    public void setOptions(DisplayImageOptions options) {
        this.options = options;
    }

    public DisplayImageOptions getOptions_heard() {
        return options_heard;
    }

    public void setOptions_heard(DisplayImageOptions options_heard) {
        this.options_heard = options_heard;
    }

    public static class Config {
        public static final boolean DEVELOPER_MODE = false;
    }

    public static InitAppliction getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before init so that anything init calls can already use getInstance.
        mInstance = this;
        init();
    }

    private void init() {
        CrashHandler.getInstance().init(getApplicationContext());
        initStrictMode();
        initImageLoader(getApplicationContext());
        // General image options: one placeholder covers loading, failure and an empty URI; cached
        // in both memory and disk; resetViewBeforeLoading clears a reused view before its new
        // image loads.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.no_pic)
                .showImageOnFail(R.mipmap.no_pic)
                .showImageForEmptyUri(R.mipmap.no_pic)
                .resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(true).build();

        // Avatar-style options: no cacheOnDisk and no resetViewBeforeLoading, so images are held
        // only in memory and a reused view shows its old picture until the new one arrives.
        options_heard = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.no_pic)
                .showImageOnFail(R.mipmap.no_pic)
                .showImageForEmptyUri(R.mipmap.no_pic).cacheInMemory(true)
                .build();
    }

    public void initStrictMode() {
    }

    /**
     * Static so it can be called with any Context, not only from this Application.
     */
    public static void initImageLoader(Context context) {
        // The disk cache folder is the external storage root plus PROJECT_PATH plus "/cache".
        String path = Environment.getExternalStorageDirectory()
                + FinalVarible.PROJECT_PATH;
        // Threads run at priority 3 (5 - 2). The memory cache is 10 * 1024 * 1024 = 10,485,760
        // bytes and the disk size is 50 * 1024 * 1024 = 52,428,800 bytes. LIFO serves the most
        // recently requested images first. The disk cache keeps to that size and to 80 files; if it
        // can't be opened there, the library makes its default one with the same limits.
        DiskCache diskCache = null;
        try {
            diskCache = new LruDiskCache(new File(path + "/cache"), null,
                    new HashCodeFileNameGenerator(), 50 * 1024 * 1024, 80);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // denyCacheImageMultipleSizesInMemory keeps one decoded size per URI in memory, and
        // memoryCacheExtraOptions caps images decoded for memory at 480 by 320 pixels.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .memoryCache(new LruMemoryCache(10 * 1024 * 1024)).memoryCacheSize(10 * 1024 * 1024).memoryCacheSizePercentage(13)
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .memoryCacheExtraOptions(480, 320)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator()) // 缓存文件名
                .diskCache(diskCache)
                .diskCacheFileCount(80)
                .writeDebugLogs()
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

}
