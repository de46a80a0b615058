/*
 * Static queries about the running device and app: the SDK level, package name matches, foreground
 * state, the shared-storage restriction, and whether /proc/cpuinfo mentions PX30. Only
 * isPx30Device keeps state, in two static flags that it reads and sets.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.draronex.diagnostic.common.AppHelper;

import appcontext.AppContextHolder;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public final class DeviceChecks
{
	/**
	 * Set to true when a scan finds a PX30 line.
	 */
	public static boolean px30Found;
	/**
	 * Set to true when a scan reaches the end of /proc/cpuinfo, after which later calls return
	 * px30Found without reading the file.
	 */
	public static boolean px30Checked;
	
	public static boolean isAndroid10() {
		// SDK level 29 is Android 10, and the comparison is exact, so 30 and later give false.
		return Build.VERSION.SDK_INT == 29;
	}
	
	public static boolean isEcuFlashApp() {
		return "com.peldatix.ECUFLASH".equals(AppHelper.getPackageName(AppContextHolder.getContext()));
	}
	
	public static boolean isSupportedDraronexApp() {
		String pkg = AppContextHolder.getContext().getPackageName();
		// Only exact package names match, so a package that merely starts with one of these names
		// gives false.
		return pkg.equals("example.vendor.ASD60") || pkg.equals("example.vendor.H6DPHONE")
			|| pkg.equals("example.vendor.QC01") || pkg.equals("example.vendor.VendorAnyscan")
			|| pkg.equals("example.vendor.SMARTBT") || pkg.equals("example.vendor.Anyscan")
			|| pkg.equals("com.peldatix.AnyscanBSDS");
	}
	
	/**
	 * True while a process of this app runs with foreground importance (an activity is shown).
	 */
	public static boolean isAppForeground() {
		Context context = AppContextHolder.getContext();
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// getSystemService can return null, and getRunningAppProcesses can return null; either
		// case means not in the foreground.
		List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// The process name must equal the package name, so a process named "pkg:service"
			// doesn't count even in the foreground.
			if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& context.getPackageName().equals(process.processName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True where shared storage is scoped (Android 11 and later) and the app has no all-files
	 * access, so folders such as /diagnose can't be written.
	 */
	public static boolean isRestricted() {
		// Short-circuiting means isExternalStorageManager, an API 30 method, is only called on API
		// 30 and later.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager();
	}

	public static boolean isPx30Device()
	{
		BufferedReader reader = null;
		FileReader fileReader = null;
		boolean found = false;
		
		try
		{
			// This return sits inside the try, so the finally block still runs, but with both
			// readers still null.
			if (px30Checked) {
				return px30Found;
			}
			
			fileReader = new FileReader("/proc/cpuinfo");
			reader = new BufferedReader(fileReader);
			
			while (true)
			{
				String line = reader.readLine();
				if (line == null) {
					// Only a full scan without a match is cached
					px30Checked = true;
					break;
				}
				
				// The match is case-sensitive and on any substring, so a line such as "Hardware :
				// PX30" matches and "px30" doesn't.
				if (line.contains("PX30")) {
					px30Found = true;
					found = true;
					break;
				}
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			if (fileReader != null)
			{
				try {
					fileReader.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (reader != null)
			{
				try {
					reader.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// This returns the result of this call's scan, which is false after any exception.
		return found;
	}
}
