/*
 * An Android Service that downloads an APK into the cache folder and then starts its installation.
 * onStartCommand reads the "apkUrl" and "apkName" extras and rejects any name that resolves
 * outside the cache folder. If the file is already there it installs it at once; otherwise a
 * worker thread downloads it with writeImageAdFile and signals the handler, which installs on the
 * main thread and stops the service. isRunning makes the service handle one request at a time.
 */
package com.dravivex.weiboreader.util;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadAppService extends Service {

    private Context context;
    /**
     * Set when a request is accepted; while it is true, further onStartCommand calls are ignored,
     * not queued.
     */
    private boolean isRunning = false;
    private String apkUrl;
    private String apkName;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isRunning) {
            isRunning = true;
            this.apkUrl = intent.getStringExtra("apkUrl");
            this.apkName = intent.getStringExtra("apkName");
            String cacheDir = DirUtil.getStoragePath(DirUtil.CACHE_PATH);
            // Rejects a null name and any name that escapes the cache folder: for example
            // "../a.apk" resolves to ".../wbr/a.apk", which does not start with ".../wbr/cache/",
            // so the service stops.
            if (apkName == null || !isInsideDir(new File(cacheDir), new File(cacheDir, apkName))) {
                isRunning = false;
                stopSelf();
                return START_NOT_STICKY;
            }
            // Any existing file with this name counts as a finished download and is installed
            // without checking its contents.
            boolean isApkCacheExit = DownloadAppService.isFileExit(DirUtil.getStoragePath(DirUtil.CACHE_PATH)
                                                                  +File.separator+apkName);
            if (!isApkCacheExit) { //新下载
                        Toast.makeText(context, "正在后台下载更新包..", Toast.LENGTH_LONG).show();
                        // The download runs off the main thread because network I/O is not allowed
                        // on it; results come back through handler.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //文件写入cache缓存目录
                                writeImageAdFile(apkUrl, context,apkName);
                                //判断是否已经下载完成
                                boolean isFileExit = DownloadAppService.isFileExit(
                                        DirUtil.getStoragePath(DirUtil.CACHE_PATH) + File.separator + apkName);
                                // writeImageAdFile deletes its file when an exception occurs, so a
                                // file present here was written without an exception.
                                if(isFileExit){
                                    handler.sendEmptyMessage(0);
                                }else{
                                    stopSelf();
                                }
                            }
                        }).start();
            }else{ //已经下载
                String apkFileDir = DirUtil.getStoragePath(DirUtil.CACHE_PATH);
                Util.installPkgByFile(context,apkFileDir, apkName);
                isRunning = false;
                stopSelf();
            }
        } // isRunning
        return START_NOT_STICKY;
    }

    /**
     * Built during service construction on the main thread, so handleMessage runs on the main
     * looper, where showing the Toast and starting the install are valid. The message's what value
     * is ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(context, "下载完成,请安装!", Toast.LENGTH_LONG).show();
            String apkFileDir = DirUtil.getStoragePath(DirUtil.CACHE_PATH);
            Util.installPkgByFile(context,apkFileDir, apkName);
            isRunning = false;
            stopSelf();
        }
    };

    /**
     * Returns true without downloading when the file already exists. Returns false for a name
     * outside the cache folder, an empty or "null" URL, or any exception. The download streams to
     * the file in 1024-byte chunks.
     */
    public static boolean writeImageAdFile(String imgUrl, Context context,String imageName) {
        boolean issave = false;
        File file = null;
        try {
            String savePath = DirUtil.getStoragePath(DirUtil.CACHE_PATH);

            file = new File(savePath, imageName);
            if (!isInsideDir(new File(savePath), file)) {
                return false;
            }
            // The existence check comes before URL validation, so a cached file is accepted even
            // when the URL is null.
            if (file.exists()) {
                return true;
            }
            if (imgUrl == null || "".equals(imgUrl) || "null".equals(imgUrl)) {
                return false;
            }
            URL url = new URL(imgUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 5 * 1000 * 6 = 30000 ms, a 30-second limit for both connecting and reading.
            conn.setConnectTimeout(5 * 1000 * 6);
            conn.setReadTimeout(5 * 1000 * 6);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "EEBoMobileAgent_Android");
            conn.setRequestProperty("Content-Encoding", "gzip");

            // try-with-resources closes both streams before the finally block disconnects.
            try (InputStream inStream = conn.getInputStream();
                 FileOutputStream fos = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int len;

                while ((len = inStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
            } finally {
                conn.disconnect();
            }
            issave = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Removes a partly written file so that later existence checks do not mistake it for a
            // complete download.
            if (file != null) {
                file.delete();
            }
        }
        return issave;
    }

    /**
     * Compares canonical paths, which resolve ".." and symlinks. The trailing separator stops a
     * sibling such as "/x/cache2/a" from matching base "/x/cache". Any IOException counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same result as file.exists().
     */
    public static boolean isFileExit(String path){
        File file = new File(path);
        boolean ret = true;
        if(!file.exists()){
            ret = false;
        }
        return ret;
    }

    public static void delFile(String path) {
        if (isFileExit(path)) {
            File file = new File(path);
            file.delete();
        }
    }

    /**
     * No separator is inserted between folder and name; this depends on CACHE_PATH ending in "/".
     */
    public static Drawable getImageAdFile(Context context,String imagename) {
        String path = DirUtil.getStoragePath(DirUtil.CACHE_PATH);
        return Drawable.createFromPath(path + imagename);
    }
}
