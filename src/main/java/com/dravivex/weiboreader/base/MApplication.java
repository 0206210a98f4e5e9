/*
 * Sets up process-wide state once when the application process starts. It stores the default
 * SharedPreferences in the static mDefaultPref and configures the shared ImageLoader singleton
 * with disk and memory caching. It also registers the app with the WeChat API under
 * Constants.WX_APP_ID. Static readers of mDefaultPref get null until onCreate has run.
 */
package com.dravivex.weiboreader.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.dravivex.weiboreader.MainActivity;
import com.dravivex.weiboreader.util.Constants;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * The base class for the app.
 */
public class MApplication extends Application {
    private Context context;

    //是否需要检查版本
    public static boolean needCheckUpdate = false;

    // 在这里定义所有全局变量
    public static SharedPreferences mDefaultPref;
    public static MainActivity mainActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        // 获取默认的SharedPreferences
        mDefaultPref = PreferenceManager.getDefaultSharedPreferences(context);

        // RGB_565 stores two bytes per pixel instead of four, halving decoded bitmap memory but
        // dropping the alpha channel.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .memoryCache(new UsingFreqLimitedMemoryCache(16 * 1024 * 1024))
                .defaultDisplayImageOptions(options)
                .build();
        // ImageLoader must be initialised before its first use, which is why this runs in
        // Application.onCreate.
        ImageLoader.getInstance().init(config);

        // 将该app注册到微信
        IWXAPI wxApi = WXAPIFactory.createWXAPI(context, Constants.WX_APP_ID, false);
        wxApi.registerApp(Constants.WX_APP_ID);
    }
}
