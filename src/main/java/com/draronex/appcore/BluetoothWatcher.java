/*
 * Turns Bluetooth adapter and link broadcasts into small integer codes and hands each one to a
 * single StateListener through the WorkerMachine's handler. StateReceiver posts an empty message
 * whose what field is the code, and processMessage forwards msg.what to the listener. The receiver
 * is registered in onStartChecked and unregistered in onStopChecked, so codes arrive only between
 * start and stop.
 */
package com.draronex.appcore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.draronex.diagnostic.common.WorkerMachine;

public final class BluetoothWatcher extends WorkerMachine
{
	/**
	 * The state codes are 0 adapter off, 1 link connected, 2 link disconnected, 3 turning on, 4
	 * turning off, 5 on, and 6 bond state changed.
	 */
	public interface StateListener {
		void onStateChanged(int state);
	}
	// 接收蓝牙状态变化广播
	public final class StateReceiver extends BroadcastReceiver
	{
		/**
		 * Fallback used when the intent carries no EXTRA_STATE. It matches none of the adapter
		 * STATE_ constants, so no message is sent.
		 */
		public int defaultState = 1000;
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			/**
			 * ACTION_STATE_CHANGED 本地适配器状态发生变化
			 * ACTION_ACL_CONNECTED 远程设备建立连接
			 * ACTION_ACL_DISCONNECTED 远程设备断开连接
			 * ACTION_BOND_STATE_CHANGED 远程设备配对状态变化
			 */
			try {
				String action = intent.getAction();
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, defaultState)) {
					case BluetoothAdapter.STATE_OFF:
						getHandler().sendEmptyMessage(0);
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						getHandler().sendEmptyMessage(3);
						break;
					case BluetoothAdapter.STATE_ON:
						getHandler().sendEmptyMessage(5);
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						getHandler().sendEmptyMessage(4);
						break;
					}
				} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
					getHandler().sendEmptyMessage(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) ? 1 : 2);
				} else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
					getHandler().sendEmptyMessage(6);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Context context;
	public StateListener listener;
	public StateReceiver receiver = null;
	/**
	 * The receiver is created once here and reused for every start and stop cycle.
	 */
	public BluetoothWatcher(Context ctx, StateListener listener)
	{
		super("BluetoothWatcher");
		this.receiver = new StateReceiver();
		this.context = ctx;
		this.listener = listener;
	}
	@Override
	public final void onStartChecked() throws Exception
	{
		super.onStartChecked();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Registration lasts from onStartChecked to onStopChecked. The unregisterReceiver call in onStopChecked expects
		// this call to have run.
		this.context.registerReceiver(this.receiver, filter);
	}
	@Override
	public final void onStopChecked()
	{
		super.onStopChecked();
		this.context.unregisterReceiver(this.receiver);
	}
	@Override
	public final void processMessage(Message msg)
	{
		// Copied to a local so that the null check and the call use the same reference, even if
		// the field is changed meanwhile.
		StateListener listener = this.listener;
		if (listener == null) return;
		listener.onStateChanged(msg.what);
	}
}
