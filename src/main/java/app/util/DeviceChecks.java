package app.util;

import android.os.Build;

import com.draronex.diagnostic.common.AppHelper;

import appcontext.AppContextHolder;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public final class DeviceChecks
{
	public static boolean px30Found;
	public static boolean px30Checked;
	
	/**
	 * API level 29 is Android 10; every other level, newer ones included, gives false.
	 */
	public static boolean isAndroid10() {
		return Build.VERSION.SDK_INT == 29;
	}
	
	public static boolean isEcuFlashApp() {
		return "com.peldatix.ECUFLASH".equals(AppHelper.getPackageName(AppContextHolder.getContext()));
	}
	
	public static boolean isSupportedVendorApp() {
		String pkg = AppContextHolder.getContext().getPackageName();
		return pkg.equals("example.vendor.ASD60") || pkg.equals("example.vendor.H6DPHONE")
			|| pkg.equals("example.vendor.QC01") || pkg.equals("example.vendor.VendorAnyscan")
			|| pkg.equals("example.vendor.SMARTBT") || pkg.equals("example.vendor.Anyscan")
			|| pkg.equals("com.peldatix.AnyscanBSDS");
	}
	
	/**
	 * Scans /proc/cpuinfo for a line containing "PX30" (case-sensitive). A match does not set
	 * px30Checked, so every later call rescans the file.
	 */
	public static boolean isPx30Device()
	{
		BufferedReader reader = null;
		FileReader fileReader = null;
		boolean found = false;
		
		try
		{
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
		
		return found;
	}
}
