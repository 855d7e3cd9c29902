// Stand-in for the outside tools library: resources by name, cache folders, parsing, screen size.
package com.mob.tools.utils;

import android.content.Context;

import java.io.File;

/** 按名称查找资源、管理缓存目录的工具 */
public class R {
	/** 缓存根目录的名称，位于应用的files目录下 */
	private static String cacheRoot;

	/** 按名称获取字符串资源id，找不到时返回0 */
	public static int getStringRes(Context context, String name) {
		return getRes(context, "string", name);
	}

	/** 按名称获取图片资源id，找不到时返回0 */
	public static int getBitmapRes(Context context, String name) {
		return getRes(context, "drawable", name);
	}

	private static int getRes(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/** 设置缓存根目录的名称 */
	public static void setCacheRoot(String root) {
		cacheRoot = root;
	}

	private static File getCacheRoot(Context context) {
		File files = context.getFilesDir();
		return cacheRoot == null ? files : new File(files, cacheRoot);
	}

	/** 获取缓存根目录下的文件夹（不存在则创建），以分隔符结尾 */
	public static String getCachePath(Context context, String folder) {
		File dir = new File(getCacheRoot(context), folder);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + File.separator;
	}

	/** 获取图片缓存目录 */
	public static String getImageCachePath(Context context) {
		return getCachePath(context, "images");
	}

	/** 删除缓存根目录下的全部内容，保留根目录本身 */
	public static void clearCache(Context context) {
		File[] files = getCacheRoot(context).listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		file.delete();
	}

	/** 解析整数，无法解析时抛出NumberFormatException */
	public static int parseInt(String value) {
		return Integer.parseInt(value);
	}

	/** 解析长整数，无法解析时抛出NumberFormatException */
	public static long parseLong(String value) {
		return Long.parseLong(value);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
