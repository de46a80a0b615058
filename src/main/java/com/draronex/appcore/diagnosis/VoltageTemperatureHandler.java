/*
 * Relays voltage and temperature readings from service 36 to the listener and replies with the
 * current limits. onRequest parses each packet into the long-lived vtMsg and builds a second
 * message holding only changed items. It sends that message as code 36, then replies with four
 * strings: voltage min/max and temperature min/max. handleInput runs from the UI side and stores
 * the latest input, whose key picks the reply keyword; a key of -1 with four values replaces the
 * limits, which both sides reach through volatile fields and synchronized blocks. onStart must run
 * before the first request, since it creates vtMsg.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import android.text.TextUtils;

import com.draronex.appcore.diagnosis.message.VTValueMessage;
import com.draronex.appcore.diagnosis.message.VTValueMessage.GroupItem;
import com.draronex.appcore.diagnosis.message.VTValueMessage.Item;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

// Service ID 36
// Message Code 36
// 电压/温度数值
public final class VoltageTemperatureHandler extends BaseProcessor
{
	/**
	 * Limits sent in every reply; an empty one is filled from the latest packet's min/max, and
	 * input with key -1 overwrites all four.
	 */
	public volatile String voltageMin = "", voltageMax = "";
	public volatile String temperatureMin = "", temperatureMax = "";

	/**
	 * Latest input from handleInput; onRequest reads its key once and consumes it.
	 */
	public UserInput request;

	/**
	 * Cache of the last full state that changed items are found against; created in onStart and
	 * cleared in onStop.
	 */
	public VTValueMessage vtMsg;
	/**
	 * Set true on each onStart and cleared once the first message has been built.
	 */
	public AtomicBoolean firstRunFlag;

	public VoltageTemperatureHandler(DiagnosisSession context)
	{
		super(context, 36);
	}

	@Override
	public final void onStart(int reason)
	{
		if (this.vtMsg == null)
			this.vtMsg = new VTValueMessage();
		if (this.firstRunFlag == null)
			this.firstRunFlag = new AtomicBoolean(true);
		else
			this.firstRunFlag.set(true);
	}

	@Override
	public final void onStop(int reason)
	{
		this.vtMsg = null;
		this.request = null;
	}

	@Override
	public final void onRequest(DAVMServiceClient sender, Packet data, DAVMNotification notification)
	{
		// State 0xFF packets get an empty reply with state and index 0 and keyword 0xFFF9, without
		// parsing or notifying the listener.
		if (0xFF == data.getHeader().getCommand().getState())
		{
			data.getHeader().getCommand().setState(0);
			data.getHeader().getCommand().setIndex(0);
			data.getHeader().getCommand().setKeyword(0xFFF9);

			data.setPayload(null);
			// The packet is serialized into the shared session buffer, whose bytes become the
			// message content for sendDavmRequest.
			data.writeTo(this.context.buffer);

			this.context.parameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
			this.context.parameter.setMessageTime(new Date());
			this.context.sendDavmRequest();
			return;
		}

		this.vtMsg.title = CommonUtils.escapeString(data.getHeader().getSystemName()); // 系统名称
		int groupCount = data.getHeader().getCommand().getGroupCount(); // 电压/温度分组的数量

		String encoding = "UTF-8";
		PacketBytes.ByteReader reader = new PacketBytes.ByteReader();
		reader.data = data.getPayload();
		reader.position = data.getPayloadOffset();
		// 跳过各分组的参数数据
		for (int index = 0; index < groupCount; index++)
		{
			// Each group block is a 16-bit length of parameter bytes that are skipped, then three
			// text fields that are read and discarded; the voltage section starts after all
			// groupCount blocks.
			int argsLen = reader.readUint16();
			if (argsLen > 0)
				reader.position += argsLen;

			reader.readText();
			reader.readText();
			reader.readText();
		}


		// 解析"电压"信息
		List<Item> voltageItemArray = null;

		this.vtMsg.all = false; // 重置全量标志
		if (this.vtMsg.voltage == null)
			this.vtMsg.voltage = new GroupItem();
		// 读取组名称
		String voltageTitle = CommonUtils.escapeString(reader.readString(encoding));
		// 读取参数项数量
		int voltageValueCount = reader.readUint16() & 0x0000FFFF;
		if (voltageValueCount > 0)
		{
			// 解析电压参数项
			voltageItemArray = new ArrayList<Item>(voltageValueCount);

			// all becomes true only when the item array is reallocated, e.g. when this packet's
			// item count differs from the previous one.
			if (this.vtMsg.voltage.items == null || this.vtMsg.voltage.items.length != voltageValueCount)
			{
				this.vtMsg.voltage.items = new Item[voltageValueCount];
				this.vtMsg.all = true; // 标记为电压全量值
			}

			// 读取电压参数项数据
			for (int index = 0; index < voltageValueCount; index++)
			{
				if (this.vtMsg.voltage.items[index] == null)
					this.vtMsg.voltage.items[index] = new Item();

				String title = CommonUtils.escapeString(reader.readString(encoding));

				String value = CommonUtils.escapeString(reader.readString(encoding));
				// An item is reported when its cached value is empty or a non-empty new value
				// differs. E.g. cached 12.1 and new 12.3 is reported; cached 12.1 and new empty is
				// not, but the cache becomes empty, so the next non-empty value is reported.
				if (TextUtils.isEmpty(this.vtMsg.voltage.items[index].value)
						|| (!TextUtils.isEmpty(value) && !TextUtils.equals(value, this.vtMsg.voltage.items[index].value)))
				{
					Item tmpItem = new Item();
					tmpItem.id = index;
					tmpItem.text = title;
					tmpItem.value = value;

					voltageItemArray.add(tmpItem);
				}

				// The cache is updated for every item, whether or not it was reported.
				this.vtMsg.voltage.items[index].id = index;
				this.vtMsg.voltage.items[index].text = title;
				this.vtMsg.voltage.items[index].value = value;
			}
		}

		this.vtMsg.voltage.title = voltageTitle;
		// Min and max follow each group's items in the same order.
		this.vtMsg.voltage.min = CommonUtils.escapeString(reader.readString(encoding));
		this.vtMsg.voltage.max = CommonUtils.escapeString(reader.readString(encoding));


		// 解析温度信息
		List<Item> temperatureItemArray = null;

		if (this.vtMsg.temperature == null)
			this.vtMsg.temperature = new GroupItem();
		String temperatureTitle = CommonUtils.escapeString(reader.readString(encoding));
		// 读取参数项数量
		int temperatureValueCount = reader.readUint16() & 0x0000FFFF;
		if (temperatureValueCount > 0)
		{
			// 解析"温度"信息
			temperatureItemArray = new ArrayList<Item>(temperatureValueCount);

			if (this.vtMsg.temperature.items == null || this.vtMsg.temperature.items.length != temperatureValueCount)
			{
				this.vtMsg.temperature.items = new Item[temperatureValueCount];
				this.vtMsg.all = true; // 标记为温度全量值
			}

			// 读取温度参数项数据
			for (int index = 0; index < temperatureValueCount; index++)
			{
				if (this.vtMsg.temperature.items[index] == null)
					this.vtMsg.temperature.items[index] = new Item();

				String title = CommonUtils.escapeString(reader.readString(encoding));

				String value = CommonUtils.escapeString(reader.readString(encoding));
				// Same change rule as the voltage items.
				if (TextUtils.isEmpty(this.vtMsg.temperature.items[index].value)
						|| (!TextUtils.isEmpty(value) && !TextUtils.equals(value, this.vtMsg.temperature.items[index].value)))
				{
					Item tmpItem = new Item();
					tmpItem.id = index;
					tmpItem.text = title;
					tmpItem.value = value;

					temperatureItemArray.add(tmpItem);
				}

				this.vtMsg.temperature.items[index].id = index;
				this.vtMsg.temperature.items[index].text = title;
				this.vtMsg.temperature.items[index].value = value;
			}
		}

		this.vtMsg.temperature.title = temperatureTitle;
		this.vtMsg.temperature.min = CommonUtils.escapeString(reader.readString(encoding));
		this.vtMsg.temperature.max = CommonUtils.escapeString(reader.readString(encoding));

		// 克隆对象
		VTValueMessage diffMsg = new VTValueMessage();
		// diffMsg copies titles and limits from vtMsg, but its item arrays are assigned only when
		// some items changed.
		diffMsg.title = this.vtMsg.title;
		diffMsg.all = this.vtMsg.all;
		diffMsg.voltage = new GroupItem();
		diffMsg.voltage.title = this.vtMsg.voltage.title;
		diffMsg.voltage.min = this.vtMsg.voltage.min;
		diffMsg.voltage.max = this.vtMsg.voltage.max;
		if (voltageItemArray != null && voltageItemArray.size() > 0)
		{
			diffMsg.voltage.items = new Item[voltageItemArray.size()];
			diffMsg.voltage.items = voltageItemArray.toArray(diffMsg.voltage.items);
		}

		diffMsg.temperature = new GroupItem();
		diffMsg.temperature.title = this.vtMsg.temperature.title;
		diffMsg.temperature.min = this.vtMsg.temperature.min;
		diffMsg.temperature.max = this.vtMsg.temperature.max;
		if (temperatureItemArray != null && temperatureItemArray.size() > 0)
		{
			diffMsg.temperature.items = new Item[temperatureItemArray.size()];
			diffMsg.temperature.items = temperatureItemArray.toArray(diffMsg.temperature.items);
		}

		boolean isFirstRun = this.firstRunFlag.get();
		String message = diffMsg.toJsonString();

		if (isFirstRun)
			this.firstRunFlag.set(false);

		// 发送"电压/温度"数据
		this.context.message.setBody(message);
		this.context.message.setCode(36);
		this.context.notifyListener();

		// 取出用户输入的键值
		int kw = 0x0000FFF9;
		// Reply keyword defaults to 0xFFF9; a pending key 0xFFFC gives 0xFFFC, any other
		// non-negative key is used as is, and negative keys keep the default, e.g. key 5 gives 5
		// and key -1 gives 0xFFF9.
		UserInput pending = this.request;
		if (pending != null && pending.hasKey())
		{
			int key = pending.key;
			if (0xFFFC == key)
				kw = 0x0000FFFC;
			else if (0xFFF9 != key)
				kw = key >= 0 ? key : kw;

			pending.consumeKey();
		}
		// NOTE: 延迟50毫秒处理用户指令或命令流回复判断
		CommonUtils.sleepQuietly(50);


		String[] result = null;
		// Taken under the lock so handleInput cannot replace part of the limits while the
		// four-string snapshot is built.
		synchronized (this)
		{
			if (TextUtils.isEmpty(this.voltageMin))
				this.voltageMin = this.vtMsg.voltage.min;

			if (TextUtils.isEmpty(this.voltageMax))
				this.voltageMax = this.vtMsg.voltage.max;

			if (TextUtils.isEmpty(this.temperatureMin))
				this.temperatureMin = this.vtMsg.temperature.min;

			if (TextUtils.isEmpty(this.temperatureMax))
				this.temperatureMax = this.vtMsg.temperature.max;

			result = new String[] { this.voltageMin, this.voltageMax,
					this.temperatureMin, this.temperatureMax };
		}

		String culture = this.context.settings.getUserSettings().getCulture();
		// The four strings are encoded according to the user's culture setting.
		byte[] bytes = BaseProcessor.encodeStrings(result, culture);

		data.getHeader().getCommand().setKeyword(kw);
		data.setPayload(bytes);
		data.writeTo(this.context.buffer);

		this.context.parameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
		this.context.parameter.setMessageTime(new Date());
		this.context.sendDavmRequest();
	}

	@Override
	public final void onDummyRequest(DavmServiceClient sender, Packet data, DummyDAVMNotification notification)
	{
		this.onRequest(null, data, null);
	}

	@Override
	public final boolean handleInput(UserInput userInput)
	{
		// Stored before any check, so the next onRequest also sees key 0xFFFC and inputs that are
		// not limits.
		this.request = userInput;

		boolean hasData = userInput.values != null && userInput.values.length > 0;

		// 0xFFFC needs nothing more here; onRequest turns it into the reply keyword.
		if (0xFFFC == userInput.key)
			return true;

		// 用户设置的电压/温度上下限
		if (-1 == userInput.key && hasData && userInput.values.length == 4)
		{
			synchronized (this)
			{
				this.voltageMin = userInput.values[0];
				this.voltageMax = userInput.values[1];
				this.temperatureMin = userInput.values[2];
				this.temperatureMax = userInput.values[3];

				this.request.consumeKey();
			}
		}

		// Every input is reported as handled.
		return true;
	}
}
