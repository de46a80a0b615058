/*
 * Static bridge to the jnivin native library, which scans a path for VINs and reports back through
 * one shared VinListener. The expected order is setContent, then setLogPath, which reads the
 * stored culture, then setNotify and start. Native code calls onVinResultCallback with state 1 for
 * each VIN and 0 when finished. stop clears the listener and context, so start does nothing until
 * setContent runs again.
 */
package com.peldatix.vinscan;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.common.CommonUtils;

import vin.VinListener;

import java.util.Locale;

public class VinScanner {
	
	static {
		// Runs once when the class loads; if the library cannot load, the class fails to
		// initialize.
		System.loadLibrary("jnivin");
	}
	
	private static native void nativeSetContext(Context ctx);
	private static native void nativeSetVinScanMask(long mask);
	private static native void nativeGetVin(String localPath);
	private static native void nativeSetLogPath(String logpath);
	private static native void nativeStopScan();
	
	private static String selectedCulture;
	private static Context mContent;
	private static VinListener notify;

	// 由native层回调
	@SuppressWarnings("unused")
	private static void onVinResultCallback(int istate, String vin)
	{
		Log.d("VinScanner", "istate=" + istate + ",vin=" + vin);
		// Any other istate value is logged and ignored.
		switch (istate) {
		case 0: // 扫描结束
			if (notify != null) {
				notify.onScanFinished();
			}
			break;
		case 1: // 扫描到VIN
			if (notify != null) {
				notify.onVinReceived(vin);
			}
			break;
		}
	}
	
	public static void setNotify(VinListener callback) {
		notify = callback;
	}
	// 设置Context
	public static void setContent(Context ctx, String config_selectedCulture) {
		mContent = ctx;
		selectedCulture = config_selectedCulture;
		nativeSetContext(ctx);
	}

	/**
	 * 设置日志路径
	 * @param path
	 */
	public static void setLogPath(String path) {
		nativeSetLogPath(path);

		Locale locale = Locale.getDefault();

		// 中国地区清除扫描掩码的0x04位，其他地区全部启用
		long iVinScanMask = -5L;

		// -5 is every bit set except 0x04, and -1 is every bit. With no culture, device language
		// zh keeps -5; with a culture, country CN keeps -5. Anything else gives -1.
		if (TextUtils.isEmpty(selectedCulture)) {
			if (locale != null && !TextUtils.isEmpty(locale.getLanguage())) {
				String language = locale.getLanguage().toLowerCase(Locale.ENGLISH);
				if (!language.equals(Locale.CHINA.getLanguage().toLowerCase(Locale.ENGLISH))) {
					iVinScanMask = -1L;
				}
			} else {
				iVinScanMask = -1L;
			}
		} else {
			String country = CommonUtils.localeCountry(selectedCulture);
			if (!country.equalsIgnoreCase("CN")) {
				iVinScanMask = -1L;
			}
		}

		nativeSetVinScanMask(iVinScanMask);
	}

	/**
	 * 开始扫描
	 * <br/> 扫描出的VIN码将以回调方式发送给接口
	 * @param scanRoot 扫描路径
	 */
	public static void start(String scanRoot) {
		if (mContent == null)
			return;
		nativeGetVin(scanRoot);
	}

	/**
	 * 停止扫描，并清除扫描接口引用
	 */
	public static void stop() {
		// Cleared before the native stop, so any callback arriving from now on falls through the
		// null checks.
		notify = null; //清除引用
		mContent = null;
		nativeStopScan();
	}

	/**
	 * 停止扫描，并不清除扫描接口引用
	 */
	public static void stopLow() {
		nativeStopScan();
	}
	
}
