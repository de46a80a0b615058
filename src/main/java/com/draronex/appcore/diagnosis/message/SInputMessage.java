/*
 * Extends the input message with a content text and an image URL.
 */
package com.draronex.appcore.diagnosis.message;

public class SInputMessage extends InputMessage {
    public String contentText;
    public String imgUrl;
}
