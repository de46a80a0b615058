package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * Planned inspection screen (code 47). Type 1 carries a DTC page, types 0 and 2 an init page
 * (type 2 also select texts); every type may carry buttons.
 */
public class PlannedInspectionMessage implements Serializable {
    public static class TabItem implements Serializable {
        public int type;
        public String parameter;
    }

    public static class DTCItem implements Serializable {
        public String code;
        public String description;
        public TabItem[] tabItems;
    }

    public static class DTCPage implements Serializable {
        public String title;
        public DTCItem[] dtcItems;
    }

    public static class InitPage implements Serializable {
        public String description;
        public TabItem[] tabItems;
    }

    public String title;
    public int type;
    public DTCPage dtcPage;
    public InitPage initPage;
    public String[] selectTexts;
    public CommonButton[] buttons;

    /**
     * The JSON body sent to the front end.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
