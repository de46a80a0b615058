/*
 * Holds one screen of CDS parameter data: a title, button flags, reference settings and an item
 * array. Both copy methods copy field by field. The two toJsonString overloads build the outer
 * JSON by hand with String.format, and the items are serialized through fastjson. The boolean
 * overload limits the items to the window given by winLeftIndex and winRightIndex.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Serializable;
import java.util.Locale;

public class CDSMessage implements Serializable {

    public String title;// 标题
    public boolean hasHelpBtn; // 是否有Help按钮
    public boolean hasUserBtn1; // 是否有用户自定义按钮1
    public boolean hasUserBtn2; // 是否有用户自定义按钮2
    public boolean hasReference; // 是否有标准值
    public boolean hasReferenceReal; // 是否有Max/Min标准值
    public String userBtn1Text; // 用户自定义按钮1文本
    public String userBtn2Text; // 用户自定义按钮2文本
    public CDSItem[] items;
    public int winLeftIndex; // 租户索引
    public int winRightIndex; // 控制索引
    public boolean showRefBtn = false; // 是否显示参考值按钮
    public boolean showMode; // 显示模式

    public static class CDSItem implements Serializable {
        public String hexid; // 联合帧号;唯一标识当前项的 id
        public long pgId; // 联合帧号;对应分组索引项的帧号
        public String id; // 索引号;显示帧号
        public String name; // 参数名称
        public String value; // 参数值
        public String unit; // 参数单位
        public String help; // 查看
        public String ref; // 参考值
        public String min;
        public String max;
        public String realMin;
        public String realMax;
        public String refValue;
        public String refMin;
        public String refMax;
        public String text;// 文本类型显示参数
        public String custom;// 需要使用“文本显示”方式显示参数，书写此字段

        /**
         * A field-by-field copy; since every field is a String or a long, the copy shares no
         * mutable state with the original.
         */
        public CDSItem copy() {
            CDSItem cdsItem = new CDSItem();
            cdsItem.hexid = this.hexid;
            cdsItem.pgId = this.pgId;
            cdsItem.id = this.id;
            cdsItem.name = this.name;
            cdsItem.value = this.value;
            cdsItem.unit = this.unit;
            cdsItem.help = this.help;
            cdsItem.ref = this.ref;
            cdsItem.min = this.min;
            cdsItem.max = this.max;
            cdsItem.realMin = this.realMin;
            cdsItem.realMax = this.realMax;
            cdsItem.refValue = this.refValue;
            cdsItem.refMin = this.refMin;
            cdsItem.refMax = this.refMax;
            cdsItem.text = this.text;
            cdsItem.custom = this.custom;
            return cdsItem;
        }

        public String getHexid() {
            return hexid;
        }

        /**
         * WriteNullStringAsEmpty makes null String fields serialize as "" instead of null.
         */
        public String toJsonString() {
            return JSON.toJSONString(this, SerializerFeature.WriteNullStringAsEmpty);
        }

        public static String toJsonArrayString(CDSItem[] items) {
            if (items == null) {
                return "null";
            }
            if (items.length == 0) {
                return "[]";
            }
            String ret = "[";
            for (CDSItem msg : items) {
                ret += msg.toJsonString() + ",";
            }
            ret = ret.length() > 1 ? ret.substring(0, ret.length() - 1) : ret;
            return ret + "]";
        }

        /**
         * Serializes up to length items starting at start, clamping length to the items that
         * remain. For example, 10 items with start 8 and length 5 gives items 8 and 9. A start at
         * or past the end gives "[]", and so does a length of zero or less, because ret stays "[".
         */
        public static String toJsonArrayString(CDSItem[] items, int start, int length) {
            if (items == null) {
                return "null";
            }
            if (items.length == 0) {
                return "[]";
            }
            if (items.length <= start) {
                return "[]";
            }

            length = Math.min(length, items.length - start);
            String ret = "[";
            for (int i = start; i < start + length; ++i) {
                CDSItem msg = items[i];
                ret += msg.toJsonString() + ",";
            }
            ret = ret.length() > 1 ? ret.substring(0, ret.length() - 1) : ret;
            return ret + "]";
        }
    }

    /**
     * The items array is shared, not copied, so changing an element through either message affects
     * both.
     */
    public CDSMessage copy() {
        CDSMessage message = new CDSMessage();
        message.title = this.title;
        message.hasHelpBtn = this.hasHelpBtn;
        message.hasUserBtn1 = this.hasUserBtn1;
        message.hasUserBtn2 = this.hasUserBtn2;
        message.hasReference = this.hasReference;
        message.hasReferenceReal = this.hasReferenceReal;
        message.userBtn1Text = this.userBtn1Text;
        message.userBtn2Text = this.userBtn2Text;
        message.winLeftIndex = this.winLeftIndex;
        message.winRightIndex = this.winRightIndex;
        message.showRefBtn = this.showRefBtn;
        message.showMode = this.showMode;
        message.items = this.items;
        return message;
    }

    /**
     * hasReferenceReal is not written. Strings go inside quotes unescaped, and a null userBtn1Text
     * appears as "null".
     */
    public String toJsonString() {
        return String.format(Locale.ENGLISH,
                "{\"title\":\"%s\",\"hasHelpBtn\":%s,\"hasUserBtn1\":%s,\"hasUserBtn2\":%s,\"hasReference\":%s,\"showRefBtn\":%s,\"showMode\":%s,\"userBtn1Text\":\"%s\",\"userBtn2Text\":\"%s\",\"winLeftIndex\":%s,\"winRightIndex\":%s,\"items\":%s}",
                title, hasHelpBtn, hasUserBtn1, hasUserBtn2, hasReference, showRefBtn, showMode, userBtn1Text,
                userBtn2Text, winLeftIndex, winRightIndex, CDSItem.toJsonArrayString(items));
    }

    /**
     * Writes only the items from winLeftIndex through winRightIndex inclusive; for example, left 2
     * and right 5 gives length 4, covering items 2 to 5. When right is below left the length is
     * negative and "items" is "[]".
     */
    public String toJsonString(boolean all) {
        return String.format(Locale.ENGLISH,
                "{\"title\":\"%s\",\"hasHelpBtn\":%s,\"hasUserBtn1\":%s,\"hasUserBtn2\":%s,\"hasReference\":%s,\"showRefBtn\":%s,\"showMode\":%s,\"userBtn1Text\":\"%s\",\"userBtn2Text\":\"%s\",\"winLeftIndex\":%s,\"winRightIndex\":%s,\"items\":%s}",
                title, hasHelpBtn, hasUserBtn1, hasUserBtn2, hasReference, showRefBtn, showMode, userBtn1Text,
                userBtn2Text, winLeftIndex, winRightIndex, CDSItem.toJsonArrayString(items, winLeftIndex,
                        winRightIndex - winLeftIndex + 1));
    }
}
