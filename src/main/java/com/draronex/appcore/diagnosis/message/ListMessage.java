package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * List selection screen (code 13): the entries and how many may be picked.
 */
public class ListMessage implements Serializable {
    public String title;
    public String[] items;
    public int maxSelectedNum;
}
