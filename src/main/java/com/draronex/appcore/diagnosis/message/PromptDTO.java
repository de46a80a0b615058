/*
 * Carries one node of a diagnosis prompt view as a mutable bean of plain fields with getters and
 * setters. A node can hold child nodes in forks, which are PromptDTO themselves, so a full view is
 * a tree of any depth. Each node also carries lines and tables of extra data in extLists, built
 * from ExtObj, RowObject and RowObjectItem. The getters return the stored lists themselves, so a
 * change to a returned list changes this node.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.ArrayList;

public class PromptDTO implements Serializable {
    private String name;
    private String abbr;
    private int nodetype;//0连接的节点，1未连接的节点
    private int topotype;//0树结构 1流程树结构
    private int status;//连接状态
    private String string;//文案
    private int dtccount;//DTC数
    private int checked;//-1禁止点击，0未选中，1选中
    private ArrayList<ExtObj> extLists;
    private ArrayList<LinesDTO> lines;
    /**
     * No list field is set up front, so forks, lines and extLists stay null until a setter fills
     * them, and readers must check for null.
     */
    private ArrayList<PromptDTO> forks;
    private boolean updateExtLists;//是否仅更新数据流

    public String getAbbr() {
        return abbr;
    }

    public int getChecked() {
        return checked;
    }

    public int getDtccount() {
        return dtccount;
    }

    public ArrayList<ExtObj> getExtLists() {
        return extLists;
    }

    public ArrayList<PromptDTO> getForks() {
        return forks;
    }

    public ArrayList<LinesDTO> getLines() {
        return lines;
    }

    public String getName() {
        return name;
    }

    public int getNodetype() {
        return nodetype;
    }

    public int getStatus() {
        return status;
    }

    public String getString() {
        return string;
    }

    public int getTopotype() {
        return topotype;
    }

    public boolean isUpdateExtLists() {
        return updateExtLists;
    }

    public void setAbbr(String abbr) {
        this.abbr = abbr;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    public void setDtccount(int dtccount) {
        this.dtccount = dtccount;
    }

    public void setExtLists(ArrayList<ExtObj> extLists) {
        this.extLists = extLists;
    }

    public void setForks(ArrayList<PromptDTO> forks) {
        this.forks = forks;
    }

    public void setLines(ArrayList<LinesDTO> lines) {
        this.lines = lines;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNodetype(int nodetype) {
        this.nodetype = nodetype;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setString(String string) {
        this.string = string;
    }

    public void setTopotype(int topotype) {
        this.topotype = topotype;
    }

    public void setUpdateExtLists(boolean updateExtLists) {
        this.updateExtLists = updateExtLists;
    }

    /**
     * A titled table of rows, with a list of column widths kept next to it; the nested classes
     * expose public fields and have no accessors.
     */
    public static class ExtObj {
        public ArrayList<Integer> colWidths;
        public ArrayList<RowObject> rowObjects;
        public String title;
    }

    public static class RowObject {
        public int index;
        public ArrayList<RowObjectItem> items;
        public int status;
    }

    /**
     * One cell of a RowObject, found by its id, with a status of its own apart from the row's
     * status.
     */
    public static class RowObjectItem {
        public int id;
        public int status;
        public String text;
        public int type;
    }
}
