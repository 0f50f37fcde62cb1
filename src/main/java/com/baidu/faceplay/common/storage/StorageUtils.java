/*
 * Queries filesystem space with StatFs and picks a cache directory for the app. The space methods
 * return bytes as block count times block size, and -1 when the path is missing, storage is
 * unmounted or StatFs fails. getDiskCacheDir prefers external storage when it is mounted and
 * writable, then the internal cache, then a fixed path under /data/data.
 */
package com.baidu.faceplay.common.storage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;

public class StorageUtils {

	public static long getTotalSpace(File filePath) {
		if (filePath.exists()) {
			try {
				StatFs stats = new StatFs(filePath.getPath());
				long blockSize = stats.getBlockSize();
				return stats.getBlockCount() * blockSize;
			} catch (IllegalArgumentException e) {
			}
		}
		return -1;
	}

	public static File getDiskCacheDir(Context context) {
		return getDiskCacheDir(context, true);
	}

	public static File getDiskCacheDir(Context context, boolean preferExternal) {
		File appCacheDir = null;
		String extStorageState = "";
		try {
			extStorageState = Environment.getExternalStorageState();
		} catch (NullPointerException e) {
			// ignore
		}
		// A failed state lookup leaves the state empty, which skips external storage;
		// preferExternal set to false skips it too.
		if (preferExternal && Environment.MEDIA_MOUNTED.equals(extStorageState)
				&& hasWritePermission(context)) {
			appCacheDir = getExternalCacheDir(context);
		}
		if (appCacheDir == null) {
			appCacheDir = context.getCacheDir();
		}
		// Last resort when getCacheDir returns null: the conventional internal cache path built
		// from the package name.
		if (appCacheDir == null) {
			String cacheDirPath = "/data/data/" + context.getPackageName()
					+ "/cache/";
			appCacheDir = new File(cacheDirPath);
		}
		return appCacheDir;
	}

	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static long getAvailableExternalSpace() {
		long availableSpace = -1L;
		if (isExternalStorageMounted()) {
			StatFs stats = null;
			try {
				File sdcardPath = Environment.getExternalStorageDirectory();
				stats = new StatFs(sdcardPath.getPath());
			} catch (Exception e) {
				// If StatFs rejects the plain path, it is retried once with the absolute path plus
				// a trailing separator before giving up with -1.
				try {
					File sdcardPath = Environment
							.getExternalStorageDirectory();
					stats = new StatFs(sdcardPath.getAbsolutePath()
							+ File.separator);
				} catch (Exception e1) {
					return -1L;
				}
			}
			long blockSize = stats.getBlockSize();
			availableSpace = stats.getAvailableBlocks() * blockSize;
		}
		return availableSpace;
	}

	public static long getAvailableSpace(File path) {
		if (path.exists()) {
			try {
				StatFs stats = new StatFs(path.getPath());
				long blockSize = stats.getBlockSize();
				return stats.getAvailableBlocks() * blockSize;
			} catch (IllegalArgumentException e) {
			}
		}
		return -1;
	}

	private static File getExternalCacheDir(Context context) {
		File appCacheDir = context.getExternalCacheDir();
		// The system-provided external cache directory is used when it already exists or can be
		// created.
		if (appCacheDir != null && (appCacheDir.exists() || appCacheDir.mkdirs())) {
			return appCacheDir;
		}
		// The fallback path is <external storage>/Android/data/<package>/cache.
		File dataDir = new File(new File(Environment
				.getExternalStorageDirectory(), "Android"), "data");
		appCacheDir = new File(
				new File(dataDir, context.getPackageName()), "cache");
		if (!appCacheDir.exists()) {
			if (!appCacheDir.mkdirs()) {
				return null;
			}
			try {
				// A .nomedia file tells the media scanner to skip this folder; a failure to create
				// it is ignored.
				new File(appCacheDir, ".nomedia").createNewFile();
			} catch (IOException e) {
			}
		}
		return appCacheDir;
	}

	private static boolean hasWritePermission(Context context) {
		String extStoragePermission = "android.permission.WRITE_EXTERNAL_STORAGE";

		int res = context.checkCallingOrSelfPermission(extStoragePermission);
		// checkCallingOrSelfPermission also reflects the permission of a calling process during
		// IPC.
		if (res == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}
}
