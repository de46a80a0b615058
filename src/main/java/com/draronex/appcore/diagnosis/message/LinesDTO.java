/*
 * Plain bean for one topology line, with getters and setters whose names match the JSON keys shown
 * in the sample doc comment. Its nodes list holds the NodesDTO entries under this line, and it
 * repeats the same scalar fields that NodesDTO has. Nothing here checks values, so every int
 * defaults to 0 and every reference defaults to null until set.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.List;

public class LinesDTO implements Serializable {

    /**
     * abbr : BCM00
     * name : BCM00
     * status : 0
     * dtccount : 0
     * nodes : []
     * checked : 0
     * string :
     * nodetype : 0
     * topotype : 1
     */

    private String abbr;
    private String name;
    private int status;
    private int dtccount;
    private int checked;
    /**
     * The field is literally called string, so its accessors are getString and setString.
     */
    private String string;
    private int nodetype;
    private int topotype;
    /**
     * getNodes returns and setNodes stores this exact list reference, so a change made through
     * either one is seen through the other.
     */
    private List<NodesDTO> nodes;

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

    public List<NodesDTO> getNodes() {
        return nodes;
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

    public void setNodes(List<NodesDTO> nodes) {
        this.nodes = nodes;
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
