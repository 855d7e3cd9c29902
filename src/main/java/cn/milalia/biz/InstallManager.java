/*
 * Downloads APK files through the system DownloadManager and then installs them, reporting to the
 * caller's Callback with UIHandler messages whose arg1 is 1 for success and 0 for failure. One
 * instance registers itself for download-complete and package-added broadcasts. download stores
 * the enqueued id in downloadPaths and downloadCallbacks, onDownloadComplete takes both back out
 * and calls installApk, and installApk records the package name in installingPaths so
 * onPackageAdded can recognise the install it launched, delete the APK and notify BizHelper. An
 * already downloaded, readable APK skips the download.
 */
package cn.milalia.biz;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.TextUtils;

import com.mob.tools.utils.Data;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.util.HashMap;

import cn.milalia.recorder.Logger;

public class InstallManager extends BroadcastReceiver {
	private static InstallManager instance;
	
	/**
	 * Holds the application context of whichever context created the instance; both receiver
	 * registrations are made on it.
	 */
	Context appContext;
	private HashMap<Long, String> downloadPaths;
	private HashMap<Long, Callback> downloadCallbacks;
	/**
	 * Package name to APK path for installs started by installApk, consumed by onPackageAdded.
	 */
	private HashMap<String, String> installingPaths;
	
	private InstallManager(Context context) {
		this.appContext = context.getApplicationContext();
		this.downloadPaths = new HashMap<Long, String>();
		this.downloadCallbacks = new HashMap<Long, Callback>();
		this.installingPaths = new HashMap<String, String>();
		
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		appContext.registerReceiver(this, filter);
		
		filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		appContext.registerReceiver(this, filter);
	}
	
	/**
	 * The first call creates and registers the instance; later calls return it and ignore their
	 * context argument.
	 */
	public static InstallManager getInstance(Context context) {
		if (instance == null) {
			instance = new InstallManager(context);
		}
		return instance;
	}
	
	/** 下载完成告知 */
	private void onDownloadComplete(Intent intent) {
		long refId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		// remove makes each download id handled once; an id this manager never enqueued, or the -1
		// default, finds no path and takes the failure branch with a null callback.
		String apkPath = downloadPaths.remove(refId);
		Callback callback = downloadCallbacks.remove(refId);
		
		if (TextUtils.isEmpty(apkPath)) {
			Message msg = new Message();
			msg.arg1 = 0;
			UIHandler.sendMessage(msg, callback);
		} else {
			try {
				// getPackageArchiveInfo returns null for a file it cannot parse, so a corrupt
				// download fails on pkgInfo.packageName and is reported as arg1 0 with the
				// exception in obj.
				PackageInfo pkgInfo = appContext.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
				BizHelper.onPackageInstalled(pkgInfo.packageName, pkgInfo.versionName, null);
			} catch (Throwable t) {
				Message msg = new Message();
				msg.arg1 = 0;
				msg.obj = t;
				UIHandler.sendMessage(msg, callback);
				return;
			}
			
			// 告知下载完成
			Message msg = new Message();
			msg.arg1 = 1;
			UIHandler.sendMessage(msg, callback);
			
			// Success is reported before the install starts, so the callback does not wait for the
			// user to finish installing.
			installApk(apkPath);
		}
	}
	
	/** 安装APK */
	private void installApk(String apkPath) {
		try {
			PackageManager pm = appContext.getPackageManager();
			PackageInfo pkgInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
			boolean installed = false;
			try {
				PackageInfo installedPkg = pm.getPackageInfo(pkgInfo.packageName, 0);
				// An installed versionCode equal to or above the archive's counts as installed,
				// e.g. installed 12 against archive 10; getPackageInfo throws for a package that
				// is not installed, which leaves installed false.
				if (installedPkg != null && installedPkg.versionCode >= pkgInfo.versionCode) {
					installed = true;
				}
			} catch (Throwable t) {
				// app is not installed
			}
			if (installed) {
				// 已安装，不再重复安装
				try {
					File apkFile = new File(apkPath);
					if (apkFile.exists()) {
						apkFile.delete();
					}
				} catch (Throwable t) {
					Logger.getInstance().warn(t);
				}
				UIHandler.sendEmptyMessage(1, new AlreadyInstalledCallback(this));
			} else {
				// 尝试安装文件
				Intent install = new Intent();
				install.setAction(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
				install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Recorded before startActivity so the package-added broadcast can be matched by
				// package name.
				installingPaths.put(pkgInfo.packageName, apkPath);
				appContext.startActivity(install);
			}
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}
	}
	
	/** 安装完成告知 */
	private void onPackageAdded(Intent intent) {
		try {
			String pkgFullName = intent.getData().toString();
			// The data URI looks like package:com.example.app, so dropping the eight-character
			// scheme prefix leaves com.example.app.
			final String pkg = pkgFullName.substring("package:".length());
			final String apkPath = installingPaths.remove(pkg);
			if (apkPath == null) {
				// not a package that this manager installs
				return;
			}
			
			String ver = "UNKNOWN";
			try {
				// The version name is read from the archive before the file is deleted below; if
				// that fails it stays UNKNOWN.
				PackageInfo pkgInfo = appContext.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
				ver = pkgInfo.versionName;
			} catch (Throwable t) {
				Logger.getInstance().warn(t);
			}
			
			try {
				File apkFile = new File(apkPath);
				if (apkFile.exists()) {
					apkFile.delete();
				}
			} catch (Throwable t) {
				Logger.getInstance().warn(t);
			}
			UIHandler.sendEmptyMessage(1, new InstallSuccessCallback(this));
			BizHelper.onPackageAdded(pkg, ver, null);
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}
	}
	
	/**
	 * 下载安装文件
	 * @param apkUrl APK文件URL
	 * @param callback 回调函数
	 */
	public void download(String apkUrl, Callback callback) {
		// The file name comes from Data.MD5 of the URL, so a repeat request for the same URL
		// checks the same file before downloading.
		String fileName = Data.MD5(apkUrl);
		// Since Android 10 the download manager writes only into a standard public folder, so the
		// MilaLia/Download folder sits in Download.
		String dir = "MilaLia" + File.separator + "Download";
		File apkStore = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), dir);
		if (!apkStore.exists()) {
			apkStore.mkdirs();
		}
		
		File apkFile = new File(apkStore, fileName);
		String apkPath = apkFile.getAbsolutePath();
		if (apkFile.exists()) {
			PackageInfo pkgInfo = null;
			try {
				pkgInfo = appContext.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
			} catch (Throwable t) {
				Logger.getInstance().warn(t);
			}
			// A readable archive counts as a finished download: success is reported and the
			// install begins without a new download; an unreadable one is deleted and fetched
			// again.
			if (pkgInfo != null) {
				Message msg = new Message();
				msg.arg1 = 1;
				UIHandler.sendMessage(msg, callback);
				installApk(apkPath);
				return;
			} else {
				// 已损坏的文件，删除重下
				apkFile.delete();
			}
		}
		
		// APK未下载
		try {
			Uri uri = Uri.parse(apkUrl);
			DownloadManager downloadMgr = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			
			String fmt = appContext.getString(R.getStringRes(appContext, "srec_downloading"));
			request.setDescription(fmt);
			// This destination resolves to the same path as apkFile, which is what downloadPaths
			// stores for the completion handler.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, dir + File.separator + fileName);
			long id = downloadMgr.enqueue(request);
			downloadPaths.put(id, apkFile.getAbsolutePath());
			downloadCallbacks.put(id, callback);
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
			
			// 告知下载错误
			Message msg = new Message();
			msg.arg1 = 0;
			UIHandler.sendMessage(msg, callback);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				onDownloadComplete(intent);
			} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				onPackageAdded(intent);
			}
		}
	}
	
}
