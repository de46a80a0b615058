/*
 * Decodes tire-pressure monitoring packets into JSON screen messages with code 43 and sends user
 * key presses and values back. onRequest walks the content in a fixed order: menu state, menus
 * with buttons, tires, diagnosis and programming state, optional learn text, two sensor-info
 * lists, and car info. After sending, it checks for an active tire or a programming result and may
 * unlock the session. That unlock uses either a key saved by handleInput or 65529. handleInput
 * stores the input, packs the values into the stored request, and either sends that request or
 * unlocks at once. When a tire is active, it does neither and leaves the key for the next
 * onRequest.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.TpmsNewMessage;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.PacketBytes;
import app.bluetooth2.Packet;
import app.pelnezo.DavmServiceClient;

import io.netty.buffer.ByteBufUtil;

public final class TpmsNewReadTask extends BaseProcessor {

    /**
     * Packet from the last onRequest, which handleInput edits and resends, so onRequest must run
     * first.
     */
    public Packet request;
    /**
     * Set by onRequest. When true, handleInput skips both sending and unlocking.
     */
    public boolean hasActiveTire = false;//有胎激活标志
    /**
     * Last input from handleInput. Its key may be spent later by onRequest through consumeKey.
     */
    public UserInput command;
    /**
     * Holds the reader of the latest request; parsing itself uses the local r.
     */
    public PacketBytes.ByteReader reader = null;

    @Override
    public final void onStart(int function) {

    }

    @Override
    public final void onStop(int function) {

    }

    public TpmsNewReadTask(DiagnosisSession context) {
        super(context, 43);
    }

    @Override
    public final void onRequest(DAVMServiceClient searcher, Packet response, DAVMNotification davmMessage) {
        this.request = response;

        PacketBytes.ByteReader r = new PacketBytes.ByteReader();
        this.reader = r;
        r.data = response.getContent();
        r.position = response.getContentOffset();
        // parse tpms info
        int flag = response.getHeader().getFixedHeader().getFlag();
        TpmsNewMessage tpms = new TpmsNewMessage();
        tpms.flag = flag;
        // Each of these five values is one byte masked with 0xff, so it ranges from 0 to 255.
        tpms.curMenuType = (int) r.readByte() & 0xff;  //当前菜单类型
        tpms.idBase = (int) r.readByte() & 0xff;  //当前传感器选择
        tpms.pressureUnit = (int) r.readByte() & 0xff;  //压力单位
        tpms.tempUnit = (int) r.readByte() & 0xff;  //温度单位
        tpms.tireSelect = (int) r.readByte() & 0xff;  //胎位选择
        //菜单列表
        int menuCount = r.readByte() & 0xff;
        tpms.menuItems = new TpmsNewMessage.MenuItem[menuCount];
        for (int i = 0; i < menuCount; i++) {
            int menuType = (int) r.readByte() & 0xff; //菜单类型
            String menuText = r.readString("UTF-8");//菜单文字
            int flagMenu = (int) r.readByte() & 0xff; //菜单标志
            tpms.menuItems[i] = new TpmsNewMessage.MenuItem();
            tpms.menuItems[i].menuType = menuType;//菜单类型
            tpms.menuItems[i].menuText = menuText;//菜单文字
            tpms.menuItems[i].flagMenu = flagMenu;//菜单标志
        }
        //菜单信息
        int menuInfoCount = r.readByte() & 0xff;
        tpms.menus = new TpmsNewMessage.TpmsMenu[menuInfoCount];
        for (int i = 0; i < menuInfoCount; i++) {
            int menuTypeId = (int) r.readByte() & 0xff;
            tpms.menus[i] = new TpmsNewMessage.TpmsMenu();
            tpms.menus[i].menuType = menuTypeId;
            /**
             * 当前菜单中包含的按钮
             */
            int menuBtnCount = (int) r.readByte() & 0xff;  //按键数量 按键属性
            tpms.menus[i].buttons = new TpmsNewMessage.TpmsButton[menuBtnCount];
            for (int n = 0; n < menuBtnCount; n++) {
                String btnName = r.readString("UTF-8");//按键名称
                // The button id is read as a long and cast to int, which keeps only its low 32
                // bits.
                int btnId = (int) r.readLong();//按钮ID
                //按钮可用性
                boolean isEnabled = r.readByte() == 0 ? false : true;
                TpmsNewMessage.TpmsButton t = new TpmsNewMessage.TpmsButton();
                t.btnName = btnName;//按键名称
                t.btnId = btnId;//按钮ID
                t.isEnabled = isEnabled;//按钮可用性
                tpms.menus[i].buttons[n] = t;
            }
        }
        //轮胎显示
        int tireCount = r.readByte() & 0xff;
        tpms.tires = new TpmsNewMessage.TpmsTire[tireCount];
        for (int i = 0; i < tireCount; i++) {
            // Each tire record holds fifteen values in this exact order, alternating strings and
            // single bytes. Reordering any read shifts every later value.
            int activeState = (int) r.readByte() & 0xff;//轮胎激活状态
            String activeId = r.readString("UTF-8"); //ID
            int activeIdType = (int) r.readByte() & 0xff; //协议
            String OBDID = r.readString("UTF-8");
            int obdType = (int) r.readByte() & 0xff; //obd协议
            String programID = r.readString("UTF-8"); //编程ID
            String programSn = r.readString("UTF-8"); //编程序列号
            String pressure = r.readString("UTF-8"); //压力/温度
            int pressureType = (int) r.readByte() & 0xff; //压力类型
            String sensorInfoFreq = r.readString("UTF-8");//传感器信息频率
            String sensorInfoTemp = r.readString("UTF-8"); //传感器信息温度
            String batteryInfo = r.readString("UTF-8"); //电池信息
            int batteryType = (int) r.readByte() & 0xff; //电池标记
            int bubbleType = (int) r.readByte() & 0xff; //气泡类型
            String bubbleInfo = r.readString("UTF-8"); //气泡内容

            tpms.tires[i] = new TpmsNewMessage.TpmsTire();
            tpms.tires[i].activeState = activeState;//轮胎激活状态
            tpms.tires[i].activeId = activeId;//ID
            tpms.tires[i].activeIdType = activeIdType;//协议
            tpms.tires[i].OBDID = OBDID;
            tpms.tires[i].obdType = obdType; //obd协议
            tpms.tires[i].programID = programID;//编程ID
            tpms.tires[i].programSn = programSn;//编程序列号
            tpms.tires[i].pressure = pressure;//压力/温度
            tpms.tires[i].pressureType = pressureType;//压力类型
            tpms.tires[i].sensorInfoFreq = sensorInfoFreq;//传感器信息频率
            tpms.tires[i].sensorInfoTemp = sensorInfoTemp;//传感器信息温度
            tpms.tires[i].batteryInfo = batteryInfo;//电池信息
            tpms.tires[i].batteryType = batteryType;//电池标记
            tpms.tires[i].bubbleType = bubbleType;//气泡类型
            tpms.tires[i].bubbleInfo = bubbleInfo;//气泡内容
        }
        // These bytes are read in stream order, which differs from the order they are assigned
        // below; the read order is what must match the packet.
        int Diagnosised = (int) r.readByte() & 0xff;  //诊断状态
        int DTCNum = (int) r.readByte() & 0xff;  //TPMS DTC数代码数量
        int DTCType = (int) r.readByte() & 0xff;  //DTC码类型
        int progInfoTire = (int) r.readByte() & 0xff;
        int progInfoState = (int) r.readByte() & 0xff;  //编程结果
        String progInfo = r.readString("UTF-8"); //编程信息
        int progProc = (int) r.readByte() & 0xff;  //编程进度
        int progItemCount = (int) r.readByte() & 0xff; //出厂编程项目数量
        tpms.progItems = new TpmsNewMessage.ProgItem[progItemCount];

        for (int i = 0; i < progItemCount; i++) {
            String programId = r.readString("UTF-8");
            String programSn = r.readString("UTF-8");
            tpms.progItems[i] = new TpmsNewMessage.ProgItem();
            tpms.progItems[i].programID = programId;
            tpms.progItems[i].programSn = programSn;
        }

        // The two learn strings are in the stream only when this byte is 1. For any other value,
        // the next read is the ORIG title.
        boolean match_learn = (int) r.readByte() == 1 ? true : false;
        if (match_learn) {
            String menuLearnTitle = r.readString("UTF-8");
            String menuLearnContent = r.readString("UTF-8");
            tpms.menuLearnTitle = menuLearnTitle;
            tpms.menuLearnContent = menuLearnContent;
        }

        tpms.menuLearn = match_learn;
        tpms.DTCNum = DTCNum;               //TPMS DTC数代码数量
        tpms.DTCType = DTCType;             //DTC码类型
        tpms.progInfoTire = progInfoTire;
        tpms.progInfoState = progInfoState; //编程结果
        tpms.progInfo = progInfo;
        tpms.progProc = progProc;  //编程进度
        tpms.Diagnosised = Diagnosised; //诊断状态
        //传感器信息部分
        String sensorInfoTitleORIG = r.readString("UTF-8");
        tpms.sensorInfoTitleORIG = sensorInfoTitleORIG;
        int origCount = (int) r.readByte() & 0xff;  //原车传感器
        tpms.origs = new TpmsNewMessage.SensorInfoOrig[origCount];

        for (int i = 0; i < origCount; i++) {
            String sensorInfoKeyORIG = r.readString("UTF-8");
            String sensorInfoValueORIG = r.readString("UTF-8");
            tpms.origs[i] = new TpmsNewMessage.SensorInfoOrig();
            tpms.origs[i].sensorInfoKeyORIG = sensorInfoKeyORIG;
            tpms.origs[i].sensorInfoValueORIG = sensorInfoValueORIG;

        }
        String sensorInfoTitleDRARONEX = r.readString("UTF-8");
        tpms.sensorInfoTitleDRARONEX = sensorInfoTitleDRARONEX;
        int sensorInfoDraronexCount = (int) r.readByte() & 0xff;
        tpms.sensorInfoXtools = new TpmsNewMessage.SensorInfoDraronex[sensorInfoDraronexCount];

        for (int i = 0; i < sensorInfoDraronexCount; i++) {
            String sensorInfoKeyXTOOLL = r.readString("UTF-8");
            String sensorInfoValueDRARONEX = r.readString("UTF-8");
            tpms.sensorInfoXtools[i] = new TpmsNewMessage.SensorInfoDraronex();
            tpms.sensorInfoXtools[i].sensorInfoKeyDRARONEX = sensorInfoKeyXTOOLL;
            tpms.sensorInfoXtools[i].sensorInfoValueDRARONEX = sensorInfoValueDRARONEX;
        }
        //车辆信息
        int carInfoItemCount = (int) r.readByte() & 0xff;  //车辆信息个数
        tpms.carInfos = new TpmsNewMessage.CarInfo[carInfoItemCount];

        for (int i = 0; i < carInfoItemCount; i++) {
            tpms.carInfos[i] = new TpmsNewMessage.CarInfo();
            tpms.carInfos[i].make = r.readString("UTF-8");
            tpms.carInfos[i].model = r.readString("UTF-8");
            tpms.carInfos[i].year = r.readString("UTF-8");
        }

        DiagnosticMessage message = context.diagnosticMessage;
        // WriteMapNullValue keeps null fields in the JSON; for example, menuLearnTitle appears as
        // null when there is no learn block.
        String jsonStr = JSON.toJSONString(tpms, SerializerFeature.WriteMapNullValue);
        message.setBody(jsonStr);
        message.setCode(43);
        context.sendMessage();

        // Recomputed on every request, so a state from an older packet never carries over.
        hasActiveTire = false;
        if (tpms.tires.length > 0) {
            for (int i = 0; i < tpms.tires.length; ++i) {
                // Only the low nibble is tested; for example, activeState 0x21 has low nibble 1
                // and counts as active, while 0x12 does not.
                if ((tpms.tires[i].activeState & 0x0F) == 1) {
                    hasActiveTire = true;
                    break;
                }
            }
        }
        // An unlock happens when programming state or an active tire says so. A saved key is used
        // only with an active tire; otherwise 65529 is sent.
        if ((tpms.progInfoState & 0x0F) == 1 || hasActiveTire) {
            if (hasActiveTire && command != null && command.hasKey()) {
                // This is where a key held back by handleInput during an active tire is finally
                // applied, and consumeKey stops it from being reused.
                context.unlockWithKey(command.key);
                command.consumeKey();
            } else {
                context.unlockWithKey(65529);
            }
        }
    }

    @Override
    public final boolean handleInput(UserInput userInput) {
        this.command = userInput;
        // The key is set before the values are checked, so it goes out with any content sent
        // below.
        request.getHeader().getInfo().setKey(command.key);

        byte[] data = null;
        // Values are packed only when there are at least two, each as two bytes; for example,
        // {300, 5} gives four bytes and a value count of 2. A single value leaves data null.
        if (command.getIntValues() != null && command.getIntValues().length >= 2) {
            int macLen = command.getIntValues().length;
            request.getHeader().getInfo().setValueCount(macLen);
            int index = 0;
            data = new byte[macLen * 2];
            for (int i = 0; i < macLen; ++i) {
                byte[] corByte = CommonUtils.shortToBytes((short) command.getIntValues()[i]);
                System.arraycopy(corByte, 0, data, index, 2);
                index += 2;
            }
        }
        // With an active tire nothing is sent or unlocked here; the key waits in command for the
        // next onRequest.
        if (!hasActiveTire) {
            if (data != null) {
                request.setContent(data);
                request.writeTo(context.buffer);
                context.parameter.setMessageTime(new Date());
                context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
                context.sendDavmRequest();
            } else {
                // Without packed values there is no request, and the key only unlocks the session.
                context.unlockWithKey(command.key);
            }
        }
        return true;
    }

    @Override
    public final void onDummyRequest(DavmServiceClient client, Packet response, DummyDAVMNotification messageBean) {
        // onRequest does not use the client or notification, so nulls work here.
        onRequest(null, response, null);
    }

}
