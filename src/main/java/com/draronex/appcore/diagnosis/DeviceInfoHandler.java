/*
 * Answers device-information queries arriving on service 27. onRequest reads a command index from
 * the payload, builds a reply for that index, and sends the same packet back through sendResponse.
 * Indexes 2 and 12 are deferred: the packet is kept in pendingData, the listener is notified with
 * code 100, and handleInput later sends the user's text as the reply when it gets key 100. Most
 * indexes reply with a length-prefixed copy of the request's byte field followed by a
 * null-terminated string, while a fixed set send raw bytes. onDummyRequest runs the same logic.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.CloudUtils;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DateFormats;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.common.SwitchablePreferenceStore;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.settings.AdasProfile;
import com.draronex.settings.ProductDecouplingProfileStorage;

import appcontext.AppContextHolder;
import app.vci.Channel;
import app.vci.ChannelSelector;
import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Service ID 27
// Message Code 100
public final class DeviceInfoHandler extends BaseProcessor
{
	/**
	 * When zero or greater, command 0 reports its low byte; any negative value makes command 0 use
	 * fallbackCode instead.
	 */
	static public int overrideCode = -1;
	static public int fallbackCode = 0;

	/**
	 * Set by command 2 or 12 and answered by handleInput; each new deferred request overwrites it,
	 * so only the latest one gets a reply.
	 */
	public Packet pendingData; // 待确认的请求(目前用于获取操作结果)
	/**
	 * String part of the reply, reset to empty on every request; if it stays empty, the framing
	 * step sends the prefixed field and a single zero byte.
	 */
	public String informationData;

	public DeviceInfoHandler(DiagnosisSession context)
	{
		super(context, 27);
	}

	@Override
	public final void onStart(int reason)
	{}

	@Override
	public final void onStop(int reason)
	{}

	@Override
	public final void onRequest(DAVMServiceClient sender, Packet data, DAVMNotification notification)
	{
		// Default reply keyword; command 16 changes it to 0x01 and unknown indexes to 0x00 before
		// the packet goes back.
		data.getHeader().getCommand().setKeyword(0xFFFA);

		// Request fields are read in order: index byte, one skipped byte, a byte block and a UTF-8
		// string; commands 13 and 14 then read more fields from the same position.
		PacketBytes.ByteReader reader = new PacketBytes.ByteReader();
		reader.data = data.getPayload();
		reader.position = data.getPayloadOffset();
		try
		{
			byte commandIndex = reader.readByte();

			reader.readByte();

			// Echoed back by every index that goes through the framing step; commands 5 and 14
			// replace it with their own bytes.
			byte[] reserved = reader.readBytes();

			reader.readString("UTF-8");

			byte[] resultData = null;
			this.informationData = "";
			switch (commandIndex)
			{
				case 0: // 解锁等级
					// The reply is four bytes: 0x00, 0x01, then the chosen code's low byte twice;
					// e.g. overrideCode 300 (0x12C) gives 0x2C in both, since only the low 8 bits
					// survive.
					if (overrideCode >= 0)
					{
						resultData = new byte[4];
						resultData[0] = 0x00;
						resultData[1] = 0x01; // 等级
						resultData[2] = resultData[3] = (byte) (overrideCode & 0x000000FF);
					}
					else
					{
						resultData = new byte[4];
						resultData[0] = 0x00;
						resultData[1] = 0x01; // 等级
						resultData[2] = resultData[3] = (byte) (fallbackCode & 0x000000FF);
					}
					break;
				case 1: // 显示型号
					// A few model names are mapped to shorter forms, and any name without G2 is
					// upper-cased with the English locale so the result does not depend on the
					// device locale.
					informationData = getDeviceModel();
					if ("EDU91".equals(informationData))
						informationData = "E2";
					if ("H6 Pro II".equals(informationData))
						informationData = "H6Pro";
					if ("H6ProMaster II".equals(informationData))
						informationData = "H6ProMaster";
					if (!informationData.contains("G2"))
						informationData = informationData.toUpperCase(Locale.ENGLISH);
					break;
				case 2:
				case 12:
					// 等待用户输入操作结果后再回复
					this.context.message.setBody("");
					this.context.message.setCode(100);
					this.context.notifyListener();
					// Kept so handleInput can fill and send it later; returning here skips the
					// shared send at the end.
					this.pendingData = data;
					return;
				case 3: // 诊断包版本
					informationData = this.context.packageInfo.getVersionName();
					break;
				case 4:
				{
					// Reports 0 only when the config flag is set, the model starts with a fixed
					// prefix and the login record's creation time (or now, if there is none) is
					// before a fixed cutoff; every other path reports 1.
					Boolean supportKC501 = this.context.settings.getConfig().getSupportKC501();
					if (supportKC501 != null && supportKC501)
					{
						boolean isI80Pad = this.context.settings.getDeviceInfo().getModel()
								.toUpperCase(Locale.ENGLISH).startsWith("I80PAD");
						OperatingResult loginResult = this.context.core.packageLoader.loginResult;
						Date createTime = new Date();
						if (loginResult != null)
						{
							LoginServiceResult result = (LoginServiceResult) loginResult.Result;
							if (result != null && result.CreateTime != null)
								createTime = result.CreateTime;
						}
						Date limit = DateFormats.forPattern("yyyy-MM-dd HH:mm:ss").parse("2019-04-30 00:00:01");
						if (isI80Pad && createTime.compareTo(limit) < 0)
						{
							informationData = "0";
							break;
						}
					}
					informationData = "1";
					break;
				}
				case 5:
				{
					// 当前通讯通道类型: -1 无通道, 1 匹配, 0 其他
					reserved = new byte[1];
					ChannelSelector selector = this.context.sessionState;
					if (selector != null)
					{
						Channel current = selector.current;
						// Types 1 and 8 both count as a match; the byte goes out through the
						// framing step as a length-prefixed field followed by a lone zero, since
						// informationData stays empty.
						if (current != null && (current.type == 1 || current.type == 8))
							reserved[0] = 0x01;
						else
							reserved[0] = 0x00;
					}
					else
						reserved[0] = -1;

					break;
				}
				case 6:
				{
					// A missing profile reports 0, the same as an inactive one.
					AdasProfile profile = this.context.settings.getAdasProfile();
					if (profile != null)
					{
						resultData = new byte[1];
						resultData[0] = (byte) (profile.isActivate() ? 1 : 0);
						break;
					}
					resultData = new byte[] { 0 };
					break;
				}
				case 7:
					// Only the low 8 bits of phyType are sent.
					resultData = new byte[] { (byte) this.context.core.clientConfig.state.phyType };
					break;
				case 8:
				{
					Boolean b = this.context.settings.getConfig().getSupportNewStream();
					resultData = new byte[1];
					if (b != null && b.booleanValue())
						resultData[0] = 0x01;
					else
						resultData[0] = 0x00;
					break;
				}
				case 9:
					informationData = AppHelper.getVersionCode(this.context.context) + "";
					break;
				case 13:
				{
					// 查询指定功能是否支持
					int functionId = reader.readUint16();
					resultData = new byte[1];
					// Function 10 follows a config flag, 44, 47, 48 and 65535 are always
					// supported, and 65519 and 65530 are supported only in development mode or for
					// one package suffix; any other id replies 0.
					boolean supported;
					if (functionId == 10)
					{
						Boolean b = this.context.settings.getConfig().getSupportNativeStream();
						supported = b != null && b.booleanValue();
					}
					else if (functionId == 44)
						supported = true;
					else if (functionId == 65519 || functionId == 65530)
						supported = AppHelper.isDevelopmentMode()
								|| TextUtils.equals(DeviceCompat.getPackageSuffix(AppContextHolder.getContext()), "XTOOLANYSCAN");
					else
						supported = functionId == 65535 || functionId == 47 || functionId == 48;
					resultData[0] = (byte) (supported ? 1 : 0);
					break;
				}
				case 14:
				{
					// A count of 0 gives an empty id array; the support bytes returned for the ids
					// become the echoed field, framed with a length prefix.
					int paramCount = reader.readUint16();
					String[] ids = new String[paramCount];

					for (int index = 0; index < paramCount; index++) {
						ids[index] = reader.readString("UTF-8");
					}

					String culture = this.context.settings.getUserSettings().getCulture();
					reserved = ProductDecouplingProfileStorage.getFunctionSupport(culture, ids);
					break;
				}
				case 16:
					informationData = getDeviceInfoJson();
					// Index 16 is also one of those sent as the bare string, without the prefixed
					// field.
					data.getHeader().getCommand().setKeyword(0x01);
					break;
				case 17:
				{
					resultData = new byte[1];
					Boolean b = this.context.settings.getConfig().getSupportNewReport();
					if (b != null && b.booleanValue())
						resultData[0] = 0x01;
					else
						resultData[0] = 0x00;
					break;
				}
				case 18:
					// resultData stays null and 18 skips framing, so the reply goes out with a
					// null payload.
					break;
				case 19:
					informationData = DeviceCompat.getProductVersion();
					break;
				case 21:
					informationData = CloudUtils.getTimeZone();
					break;
				case 23: // 热更新
					try
					{
						resultData = new byte[1];
						// Any exception while reading the flag falls back to a zero byte, so a
						// reply is still sent.
						resultData[0] = (byte) (this.context.core.clientConfig.state.hotUpdateEnabled ? 1 : 0);
					}
					catch (Exception e)
					{
						resultData = new byte[] { 0 };
					}
					break;
				case 24:
					informationData = getDeviceModel();
					break;
				default:
					// Unknown indexes still pass through framing and send the echoed field plus a
					// zero byte.
					data.getHeader().getCommand().setKeyword(0x00);
					break;
			}

			// The listed indexes already hold raw bytes in resultData; every other index is built
			// here from reserved and informationData.
			if (commandIndex != 0
					&& 6 != commandIndex
					&& 7 != commandIndex
					&& 8 != commandIndex
					&& 13 != commandIndex
					&& 17 != commandIndex
					&& 18 != commandIndex
					&& 23 != commandIndex)
			{ // Insert the Len of ResultData
				byte[] lenData = PacketBytes.withLengthPrefix(reserved);
				if (!TextUtils.isEmpty(informationData))
				{
					byte[] strBytes = PacketBytes.toNullTerminated(informationData);

					resultData = new byte[strBytes.length];

					int fixHeaderLength = 0;
					// Indexes 12, 16 and 21 send the null-terminated string alone; the others put
					// lenData in front of it.
					if (commandIndex != 12
							&& commandIndex != 16
							&& commandIndex != 21) {
						resultData = new byte[lenData.length + strBytes.length];

						System.arraycopy(lenData, 0, resultData, 0, lenData.length);
						fixHeaderLength += lenData.length;
					}
					System.arraycopy(strBytes, 0, resultData, 0 + fixHeaderLength, strBytes.length);
				}
				else
				{
					// An empty string still sends a zero byte after the prefixed field.
					resultData = new byte[lenData.length + 1];
					System.arraycopy(lenData, 0, resultData, 0, lenData.length);
					resultData[lenData.length] = 0x00;
				}
			}

			// send response
			data.setPayload(resultData);

			this.sendResponse(data);
		}
		catch (Exception e)
		{
			// Any failure while reading or building is only logged, and no reply is sent for that
			// request.
			e.printStackTrace();
		}
	}

	public final String getDeviceModel() {
		// In device mode 3 the package suffix stands in for the model; otherwise the device type
		// is used.
		if (DeviceCompat.getDeviceMode(this.context.context) == 3)
			return DeviceCompat.getPackageSuffix(this.context.context);
		return DeviceCompat.getDeviceType(this.context.context);
	}

	public final String getDeviceInfoJson() {
		// Selects the Version preference set on the store singleton before vciType and vciVersion
		// are read through its static instance field.
		SwitchablePreferenceStore.getInstance().preferenceName = "Version";
		SwitchablePreferenceStore preferenceStore = SwitchablePreferenceStore.instance;
		Map<String, String> deviceInfo = new HashMap<String, String>();
		deviceInfo.put("DeviceName", DeviceCompat.getDeviceType(this.context.context));
		deviceInfo.put("DeviceSN", DeviceCompat.getSerialNo(this.context.context));
		deviceInfo.put("AppVersion", AppHelper.getVersionName(this.context.context));
		deviceInfo.put("UiVersion", this.context.settings.getUiPackage2().getVersionName());

		String vciType = preferenceStore.getString("vciType");
		// A non-empty vciType gets a 0x prefix, e.g. 1A becomes 0x1A; an empty one stays empty.
		deviceInfo.put("VciType", new StringBuilder().append(TextUtils.isEmpty(vciType)? "" : "0x").append(vciType).toString());
		// Defaults to -1 when no version is stored.
		deviceInfo.put("VciVersion", String.valueOf(preferenceStore.getInt("vciVersion", -1)));
		deviceInfo.put("OSVersion",DeviceCompat.getProductVersion());
		DiagnosticPackageInfo packageInfo = this.context.packageInfo;
		// Package name and version are only added when package info exists.
		if(null != packageInfo){
			deviceInfo.put("PkgName", packageInfo.getApplicationId());
			deviceInfo.put("PkgVersion", this.context.packageInfo.getVersionName());
		}

		return JSON.toJSONString(deviceInfo);
	}

	@Override
	public final void onDummyRequest(DavmServiceClient sender, Packet data, DummyDAVMNotification notification)
	{
		// Dummy requests use the same handler with no client or notification.
		this.onRequest(null, data, null);
	}

	@Override
	public final boolean handleInput(UserInput userInput)
	{
		// Key 100 answers the request held by command 2 or 12: the first input value,
		// null-terminated, is the whole payload, and an empty payload goes out if encoding fails.
		// Other keys return false.
		if (userInput.key == 100)
		{
			byte[] resultData = new byte[0];
			try
			{
				resultData = PacketBytes.toNullTerminated(userInput.values[0]);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			byte[] sendData = new byte[resultData.length];
			System.arraycopy(resultData, 0, sendData, 0, resultData.length);
			this.pendingData.setPayload(sendData);
			this.pendingData.getHeader().getFixedHeader().setKey(0xFFFA);
			this.sendResponse(this.pendingData);

			return true;
		}

		return false;
	}
}
