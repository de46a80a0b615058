/*
 * Plain bean for one node in a topology line, with getter/setter pairs named after the JSON keys
 * in the doc comment. It has the same scalar fields as LinesDTO but no child list. No values are
 * checked, so ints default to 0 and strings to null.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class NodesDTO implements Serializable {

    /**
     * nodetype : 0
     * name : ESP8
     * abbr : BCM00
     * dtccount : 1
     * status : 2
     * string : 大众/迈腾 2006-2014/大众CAN/制动(ESP8)
     * checked : 0
     * topotype : 1
     */

    private int nodetype;
    private String name;
    private String abbr;
    private int dtccount;
    private int status;
    /**
     * As the sample shows, this can hold a slash-separated path that ends with the node's name and
     * abbreviation.
     */
    private String string;
    private int checked;
    private int topotype;

    public String getAbbr() {
        return abbr;
    }

    public int getChecked() {
        return checked;
    }

    public int getDtccount() {
        return dtccount;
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

    public void setAbbr(String abbr) {
        this.abbr = abbr;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    public void setDtccount(int dtccount) {
        this.dtccount = dtccount;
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
}
