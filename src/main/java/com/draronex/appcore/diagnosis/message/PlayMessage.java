package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * Table screen (code 15): columns with their share of the width and alignment, rows of cell
 * texts, and the selected row when selection is reported.
 */
public class PlayMessage implements Serializable {
    public enum Alignment {
        LEFT,
        CENTER,
        RIGHT
    }

    public static class Column implements Serializable {
        public float widthScale;
        public Alignment alignment;
    }

    public static class Row implements Serializable {
        public String[] cols;
    }

    public String title;
    public Column[] columns;
    public Row[] rows;
    public boolean notifyWhenSelectRow;
    public int selectedIndex;
}
