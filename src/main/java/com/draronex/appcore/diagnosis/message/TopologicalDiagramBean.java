package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.List;

/**
 * Screen 37 in the topology diagram format: the spec message's items, buttons and DTCs with the
 * diagram prompt. Later screens may carry only the items and nodes that changed.
 */
public class TopologicalDiagramBean implements Serializable {
    public String title;
    public PromptDTO promptDTO;
    public int winLeftIndex;
    public int winRightIndex;
    public List<ACTMessage.ACTItem> items;
    public List<DTCMessage.ButtonItem> buttons;
    /**
     * Set when the whole diagram is sent again rather than a delta.
     */
    public boolean showMode;
    public int isNew;
    public int status;
    public int dtcCount;
    public SpecMessage.DtcItem[] dtcItems;
    public int isUpdate;
    public int updateIndex;
}
