/*
 * Customer feedback request: the feedback itself, its images, a contact and the device and app
 * versions.
 */
package com.draronex.dcloud.models;

/**
 * 客户意见反馈参数
 */
public class FeedBackParameter extends PadCloudWebServiceParameter {
    public String BackType;
    public String SNo;
    public String Content;
    public String[] Imgs;
    public String Contact;
    public String Model;
    public String AppVer;
    public String UiVer;
    public String Path;
}
