package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * Menu screen (code 1): a title and the item texts.
 */
public class MenuMessage implements Serializable {
    public String title;
    public String[] items;
}
