/*
 * Adds an image screen to MsgMessage's title and text: the image payload, whose format is given by
 * imageType, overlay content, top and bottom prompts with HTML flags, and tap buttons told apart
 * by id. It holds data only and has no behaviour.
 */
package com.draronex.appcore.diagnosis.message;

public class ImageMessage extends MsgMessage {
    public static class PictureButton {
        public int id;//id，自定义，大于0,用于标识点击按钮
        public String text;//按钮显示的文字
        public int status;//1：蓝底白字、2：白底蓝字、3：白底灰字、4：红底白字、5：黄底白字
    }

    public int imageType;//0：图片为URL，1：图片为base64
    public boolean isTopHtml;//顶部提示文字是否为HTML格式
    public boolean isBottomHtml;//底部提示文字是否为HTML格式
    public String imageData;
    public String content;//显示在图片区域上层的内容
    public String topPrompt;
    public String bottomPrompt;
    public PictureButton[] buttons;//按钮
}
