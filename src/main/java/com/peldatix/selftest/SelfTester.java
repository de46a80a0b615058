/*
 * Runs hardware self-test items through a JNI library on a background thread and reports each
 * result to a StatusListener. start loads the test library and asks native code for its item list.
 * It then tests that list, or the caller's items when the list is empty, in order, and the worker
 * frees the library when done. mIsChecking blocks overlapping runs and is cleared by stop, on the
 * last item or on an exception.
 */
package com.peldatix.selftest;

import android.content.Context;
import android.text.TextUtils;

import listener.StatusListener;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SelfTester {
	/**
	 * Read and written by both the caller and the worker thread, hence atomic.
	 */
	private AtomicBoolean mIsChecking = new AtomicBoolean(false);
	/*所有待测试项*/
	public static final int J1587_232		= 1;
	public static final int K_LINE			= 2;
	public static final int L_LINE			= 3;
	public static final int NEGTIVE_SINGAL	= 4;
	public static final int CAN_BUS			= 5;
	public static final int SINGLE_CAN_BUS	= 6;
	public static final int J1708_485		= 7;
	public static final int OBD_OBDII_P1	= 8;
	public static final int OBD_OBDII_P2	= 9;
	public static final int OBD_OBDII_P3	= 10;
	public static final int OBD_OBDII_P4	= 11;
	public static final int OBD_OBDII_P5	= 12;
	public static final int OBD_OBDII_P6	= 13;
	public static final int OBD_OBDII_P7	= 14;
	public static final int OBD_OBDII_P8	= 15;
	public static final int OBD_OBDII_P9	= 16;
	public static final int OBD_OBDII_P10	= 17;
	public static final int OBD_OBDII_P11	= 18;
	public static final int OBD_OBDII_P12	= 19;
	public static final int OBD_OBDII_P13	= 20;
	public static final int OBD_OBDII_P14	= 21;
	public static final int OBD_OBDII_P15	= 22;
	public static final int DTS_LINE		= 23;
	public static final int CLK_SINGAL		= 24;
	public static final int V5V_SINGAL		= 25;
	public static final int V8V_SINGAL		= 26;
	
	public Thread thd = null;
	private static Context mContext = null;
	private int number;
	private StatusListener listener;
	
	static
	{
		// Every native method below depends on this library being loaded when the class
		// initialises.
		System.loadLibrary("jniselftest");
	}
	
	private static native void nativeSetContext(Context context);
	private static native boolean nativeLoadLibrary(String libName);
	private static native void nativeFreeLibrary();
	private static native boolean nativeSelfTest(int item);
    private static native boolean nativeSetDelayTimeout(int timeout);
	private static native String nativeGetSelfTestItems();
	
	/**
	 * 设置上下文
	 * 
	 * @param context	上下文
	 * @param listener	变化监听
	 */
	public SelfTester(Context context,StatusListener listener)
	{
		// Static field: only the first instance's context reaches native code; later contexts are
		// ignored.
		if(mContext == null)	
		{
			mContext = context;
			nativeSetContext(mContext);	
		}
		this.listener = listener;
	}
	
	/**
	 * 加载so库
	 * 
	 * @param libName 库名
	 * @return 是否加载成功
	 */
	private boolean loadLibrary(String libName)
	{
		return nativeLoadLibrary(libName);
	}
	
	/**
	 * 自我测试
	 * 
	 * @param item 测试项
	 * @return 测试项自我测试结果 true可通过   false不通过
	 */
	private boolean selfTest(int item)
	{
		return nativeSelfTest(item);
	}

	/**
	 * 释放so库
	 */
	private void freeLibrary()
	{
		 nativeFreeLibrary();
	}
	
	/**
	 * 上送测试结果
	 */
	private void postSelfTestResult(int item , boolean success)
	{
		if(listener != null)
			listener.onStatus("data",item,success);
	}

	/**
	 * 返回当前测试状态
	 * 
	 * @return true 测试中 false 空闲
	 */
	public boolean getState() {
		return mIsChecking.get();
	}
	/**
	 * 开始测试
	 */
	public void start(final int[] items,String libName)
	{
		// Returns silently, with no listener call, if a run is active, items is null or empty, or
		// the last worker is still alive.
		if(mIsChecking.get())
			return;
		if(items==null || items.length==0)
		{
			return;
		}
		if(thd != null && thd.isAlive())
			return;
		mIsChecking.set(true);
		if(TextUtils.isEmpty(libName))
			loadLibrary("libselftest.so");
		else
		{
			loadLibrary(libName);
		}
		// Sent to the listener as item 0 with true, before any result.
		final String itemList = nativeGetSelfTestItems();
		if(listener != null)
			listener.onStatus(itemList,0,true);
		
		thd = new Thread(new Runnable() 
		{
			public ArrayList<String> itemNames;
			@Override
			public void run() 
			{
				try
				{
					// An empty native list means the caller's items run in array order; otherwise
					// items is ignored.
					if (TextUtils.isEmpty(itemList))
					{
						for(int i = 0; i < items.length ; i++)
						{
							if(mIsChecking.get())
							{
								final int item = items[i];
								final boolean result = selfTest(item);
								// Cleared before posting the last result, so the listener then
								// already sees getState false.
								if (i == items.length - 1)
								{
									mIsChecking.set(false);// 重置测试标志位。
								}
								postSelfTestResult(item,result);
							}
							else break;
						}
					}
					else
					{
						// Entries split on | and each item is the text before its first comma:
						// "5,a|6,b" runs items 5 then 6; a non-numeric item throws into the catch
						// below.
						String[] arr = itemList.split("\\|");
						itemNames = new ArrayList<String>();
						for(int i=0;i<arr.length;i++)
						{
							String[] name = arr[i].split(",");
							itemNames.add(name[0]);
						}
						for(int i=0;i<itemNames.size();i++)
						{
							int item = 0;
							if(mIsChecking.get())
							{
								item = Integer.parseInt(itemNames.get(i));
								boolean result = selfTest(item);
								if (i == itemNames.size() - 1)
								{
									mIsChecking.set(false);// 重置测试标志位。
								}
								postSelfTestResult(item,result);
							}
							else break;
						}
					}
				}catch (Exception e) {
					// Remaining items are skipped and the failing item gets no result.
					mIsChecking.set(false);// 重置测试标志位。
					e.printStackTrace();
				}
				freeLibrary();
			}
		});
		thd.start();
	}
	
	/**
	 * 结束测试
	 */
	public void stop()
	{
		// The worker finishes its current native test and leaves its loop at the next check, then
		// frees the library.
		mIsChecking.set(false);
	}

}
