/*
 * Plain serializable data holder for the TPMS screen: public fields and nested types only, with no
 * logic of its own, so the front end gets exactly the values the fields hold. The top-level fields
 * carry screen-wide settings and state, and the nested types group the per-menu buttons, the
 * per-tire values, the programming items, the two sets of sensor key/value pairs and the vehicle
 * entries.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * TPMS screen (code 43): menus, tires, programming state, sensor information and vehicles.
 */
public class TpmsNewMessage implements Serializable {
    public static class MenuItem implements Serializable {
        public int menuType;
        public String menuText;
        public int flagMenu;
    }

    public static class TpmsButton implements Serializable {
        public String btnName;
        public int btnId;
        public boolean isEnabled;
    }

    /**
     * Ties a menuType to the array of buttons shown for it, each button with its own name, id and
     * enabled state.
     */
    public static class TpmsMenu implements Serializable {
        public int menuType;
        public TpmsButton[] buttons;
    }

    /**
     * Per-tire values are kept as text, each paired with an int type field that travels next to it
     * (activeIdType, obdType, pressureType, batteryType, bubbleType).
     */
    public static class TpmsTire implements Serializable {
        public int activeState;
        public String activeId;
        public int activeIdType;
        public String OBDID;
        public int obdType;
        public String programID;
        public String programSn;
        public String pressure;
        public int pressureType;
        public String sensorInfoFreq;
        public String sensorInfoTemp;
        public String batteryInfo;
        public int batteryType;
        public int bubbleType;
        public String bubbleInfo;
    }

    public static class ProgItem implements Serializable {
        public String programID;
        public String programSn;
    }

    /**
     * One key/value line; it fills the origs array under sensorInfoTitleORIG.
     */
    public static class SensorInfoOrig implements Serializable {
        public String sensorInfoKeyORIG;
        public String sensorInfoValueORIG;
    }

    /**
     * One key/value line; it fills the sensorInfoXtools array under sensorInfoTitleDRARONEX.
     */
    public static class SensorInfoDraronex implements Serializable {
        public String sensorInfoKeyDRARONEX;
        public String sensorInfoValueDRARONEX;
    }

    public static class CarInfo implements Serializable {
        public String make;
        public String model;
        public String year;
    }

    public int flag;
    public int curMenuType;
    public int idBase;
    public int pressureUnit;
    public int tempUnit;
    public int tireSelect;
    public MenuItem[] menuItems;
    public TpmsMenu[] menus;
    public TpmsTire[] tires;
    public int Diagnosised;
    public int DTCNum;
    public int DTCType;
    public int progInfoTire;
    public int progInfoState;
    public String progInfo;
    public int progProc;
    public ProgItem[] progItems;
    public boolean menuLearn;
    public String menuLearnTitle;
    public String menuLearnContent;
    public String sensorInfoTitleORIG;
    public SensorInfoOrig[] origs;
    public String sensorInfoTitleDRARONEX;
    public SensorInfoDraronex[] sensorInfoXtools;
    public CarInfo[] carInfos;
}
