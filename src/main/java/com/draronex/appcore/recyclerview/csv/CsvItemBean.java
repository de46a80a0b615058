/*
 * Holds one charted series: its name and unit, taken from the first two cells of a transposed
 * column, and its DataPoint list, plus compare-index and view-id ints. toString prints every
 * field.
 */
package com.draronex.appcore.recyclerview.csv;

import app.datastream2.DataPoint;

import java.util.List;

/**
 * CSV信息
 */
public class CsvItemBean {
    //名称和单位
    public String name, unit;
    //当前的比较条目
    public int currentCompareIndex;
    //数据点坐标
    public List<DataPoint> xPoints;
    public int viewId;

    @Override
    public String toString() {
        return "CsvItemBean{" +
                "name='" + name + '\'' +
                ", unit='" + unit + '\'' +
                ", currentCompareIndex=" + currentCompareIndex +
                ", viewId=" + viewId +
                ", xPoints=" + xPoints +
                '}';
    }
}
