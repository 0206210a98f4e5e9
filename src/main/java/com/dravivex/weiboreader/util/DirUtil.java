/*
 * Defines the app's folder layout on external storage and creates it. The path constants are
 * relative, and all but the two UUID paths nest under ROOT_PATH. isCreateDir joins each constant
 * to the storage root and creates any missing folder, but only when storage is mounted.
 * getStoragePath runs that creation step and then returns the absolute path of a single folder.
 */
package com.dravivex.weiboreader.util;

import android.os.Environment;

import java.io.File;

public class DirUtil {

	// 根目录
	public final static String ROOT_PATH = "/dravivex/wbr/";
	/**
	 * Every path starts and ends with "/", so appending it to getPath() (which has no trailing
	 * slash) gives a complete folder path such as "/storage/emulated/0" + "/dravivex/wbr/photo/".
	 */
	public final static String PHOTO_PATH = ROOT_PATH + "photo/";
	public final static String CACHE_PATH = ROOT_PATH + "cache/";
	public final static String ARTICLE_PATH = ROOT_PATH + "article/";
	// 存放日志目录
	public final static String LOG_PATH = ROOT_PATH + "log/";
	// 存放统计相关日志目录
	public final static String UOP_PATH = LOG_PATH + "uop/";
	// 存放临时缓存文件
	public final static String TEMP_PATH = ROOT_PATH + "tmp/";
	// 存放频道频道管理数据目录
	public final static String CHANNEL_PATH = ROOT_PATH + "channel/";

	public final static String SHARE_CONFIG_APTH = ROOT_PATH + "shareconfig/";

	// 存放广告图片文件
	public final static String AD_PATH = ROOT_PATH + "ad/";

	/**
	 * Sits directly at the storage root rather than under ROOT_PATH, and its leading dot marks it
	 * as a hidden folder by Unix convention.
	 */
	public final static String UUID_PATH = "/.dravivex/";
	public final static String UUID_FILE_PATH = UUID_PATH + "wbr_uuid";
	/**
	 * Returns true exactly when external storage reports MEDIA_MOUNTED; the boolean results of the
	 * mkdirs calls are not checked, so true does not prove that every folder was created.
	 */
	public static boolean isCreateDir() {  
		//判断SD卡是否存在，并且是否具有读写权限 android.os.Environment.MEDIA_MOUNTED="mounted"
		boolean flag=false;
		if(android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())){  
			//获取sd卡的路径
			String path= android.os.Environment.getExternalStorageDirectory().getPath();  
			// 创建eebochina/wbr目录
			File root_dir = new File(path + DirUtil.ROOT_PATH);
			// mkdirs also creates missing parent folders, so the order of these blocks does not
			// matter.
			if (!root_dir.exists()) {
				root_dir.mkdirs();
			}
			File photo_dir = new File(path + DirUtil.PHOTO_PATH);
			if (!photo_dir.exists()) {
				photo_dir.mkdirs();
			}
			
			
			
			//创建保存缓存文件目录  
			File cache_dir = new File(path + DirUtil.CACHE_PATH);  
			if(!cache_dir.exists()){  
				cache_dir.mkdirs();  
			}  

			//创建文章目录  
			File article_dir = new File(path + DirUtil.ARTICLE_PATH);  
			if(!article_dir.exists()){  
				article_dir.mkdirs();  
			}  
			
			// 创建log目录
			File log_dir = new File(path + DirUtil.LOG_PATH);  
			if(!log_dir.exists()){  
				log_dir.mkdirs();  
			}  
			// 创建统计日志文件目录
			File uop_dir = new File(path + DirUtil.UOP_PATH);  
			if(!uop_dir.exists()){  
				uop_dir.mkdirs();  
			}  
			
			//创建保存临时缓存文件目录  
			File tmp_dir = new File(path + DirUtil.TEMP_PATH);  
			if(!tmp_dir.exists()){  
				tmp_dir.mkdirs();  
			}  
			//创建保存频道数据目录  
			File channel_dir = new File(path + DirUtil.CHANNEL_PATH);  
			if(!channel_dir.exists()){  
				channel_dir.mkdirs();  
			}  
			//创建保存广告图片
			File ad_dir = new File(path + DirUtil.AD_PATH);  
			if(!ad_dir.exists()){  
				ad_dir.mkdirs();  
			}  
			// 创建.eebochina目录
			File uuid_dir = new File(path + DirUtil.UUID_PATH);
			if (!uuid_dir.exists()) {
				uuid_dir.mkdirs();
			}

			File share_config_dir = new File(path + DirUtil.SHARE_CONFIG_APTH);
			if (!share_config_dir.exists()) {
				share_config_dir.mkdirs();
			}

			
			flag=true;  
		}

		return flag;  
	}  

	/**
	 * Both branches build the same string, so the result never depends on the mount check;
	 * isCreateDir is called only to create the folders, and it repeats every existence check on
	 * each call.
	 */
	public static String getStoragePath(String dir_path){
		boolean initeSaveDir = isCreateDir();
		if (initeSaveDir) {
			return android.os.Environment.getExternalStorageDirectory().getPath() + dir_path;
		} else {
			return android.os.Environment.getExternalStorageDirectory().getPath() + dir_path;
		}
	}
}
