/*
 * Writes diagnostic text under the app's external files directory in Diagnosis/Logs. log.txt is
 * fed through a blocking queue that a background thread drains, while bin.log is written at once
 * on the caller's thread. The constructor builds a device header that is placed at the start of
 * each newly created file, creates the directory, deletes log.txt if it is over a size threshold,
 * and starts the writer thread. LoggerHolder creates one shared instance lazily.
 */
package app.util;

import android.os.Build;

import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceCompat;

import appcontext.AppContextHolder;


import app.archive.FileUtils;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

public final class AppLogger
{
	/**
	 * Built once in the constructor and reused as the first block of each new log file.
	 */
	public StringBuilder header;
	/**
	 * The deque has no capacity bound, so adding never blocks, and the writer takes messages in
	 * FIFO order.
	 */
	public LinkedBlockingDeque<String> pending;
	public String logDir;
	
	public AppLogger()
	{
		pending = new LinkedBlockingDeque<>();
		// These initial values are replaced a few lines below, once the context is available.
		logDir = "";
		header = null;
		
		header = new StringBuilder();
		logDir = AppContextHolder.getContext().getExternalFilesDir(null) 
			+ File.separator + "Diagnosis" + File.separator + "Logs";
		
		String deviceId = DeviceCompat.getDeviceId(AppContextHolder.getContext());
		String serialNo = DeviceCompat.getSerialNo(AppContextHolder.getContext());
		String deviceType = DeviceCompat.getDeviceType(AppContextHolder.getContext());
		String packageSuffix = DeviceCompat.getPackageSuffix(AppContextHolder.getContext());
		String versionName = AppHelper.getVersionName(AppContextHolder.getContext());
		int versionCode = AppHelper.getVersionCode(AppContextHolder.getContext());
		
		header.append("=====================================================\n");
		header.append("deviceID=").append(deviceId).append("\n");
		header.append("serialNo=").append(serialNo).append("\n");
		header.append("model=").append(deviceType).append("\n");
		header.append("appModel=").append(packageSuffix).append("\n");
		header.append("version=").append(versionName).append("\n");
		header.append("code=").append(versionCode).append("\n");
		header.append("systemVersion=").append(Build.VERSION.RELEASE).append("\n");
		header.append("systemLanguage=").append(Locale.getDefault().getLanguage()).append("\n");
		header.append("=====================================================\n\n\n");
		
		FileUtils.makeDirectories(logDir);
		
		try
		{
			String logFile = logDir + File.separator + "log.txt";
			// If the result is above 10.0 the file is deleted, so the next write recreates it with
			// the header at the top.
			double fileSize = FileUtils.getFormattedSize(logFile, 3);
			
			if (fileSize > 10.0)
			{
				File f = new File(logFile);
				// The result of delete is ignored, and a failed delete leaves the old file in
				// place.
				f.delete();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Each constructed instance starts its own writer thread, which loops forever.
		new Thread(new LogWriter()).start();
	}
	
	public final void writeBinLog(String message)
	{
		String logPath = (new StringBuilder()).append(logDir).append(File.separator).append("bin.log").toString();
		String content = "";
		
		// A new file starts with the device header
		if (!new File(logPath).exists()) {
			content = header.toString() + message;
		}
		else {
			content = message;
		}
		
		// Each message is written as one line.
		content += "\n";
		FileUtils.writeString(logPath, content, true, "");
	}

	public final void enqueue(String message) {
		// This returns at once, and the message is written later by LogWriter on its own thread.
		pending.add(message);
	}
	
	public static final class LoggerHolder
	{
		/**
		 * Class-initialization holder: the logger is built on the first access to LoggerHolder,
		 * and the JVM runs that initialization once.
		 */
		public static final AppLogger INSTANCE = new AppLogger();
	}
	
	// Drains the queue into log.txt on a background thread
	public final class LogWriter implements Runnable
	{
		public final void appendLog(String message)
		{
			String logPath = (new StringBuilder()).append(logDir).append(File.separator).append("log.txt").toString();
			String content = "";
			
			// Only the writer thread appends to log.txt, so this existence check and the following
			// write don't race with another append to the same file.
			if (!new File(logPath).exists()) {
				content = header.toString() + message;
			}
			else {
				content = message;
			}
			
			content += "\n";
			FileUtils.writeString(logPath, content, true, "");
		}
		
		@Override
		public final void run()
		{
			while (true)
			{
				try {
					// take blocks until a message arrives. An interrupt is only printed and the
					// loop goes on, so the thread never exits.
					appendLog(pending.take());
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
