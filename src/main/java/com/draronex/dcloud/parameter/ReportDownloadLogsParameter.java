/*
 * Collects download log entries and writes them, with culture and ticket, into a JSON object whose
 * log list travels as one compressed, encoded string.
 */
package com.draronex.dcloud.parameter;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadLog;

import app.archive.ArchiveUtils;

import java.util.ArrayList;
import java.util.List;

import codec.CodecUtils;

import org.json.JSONObject;

public class ReportDownloadLogsParameter extends BaseParameter {
    public String CultureInfo;
    private List<DownloadLog> DownloadLogs;
    public String Ticket;

    public List<DownloadLog> getDownloadLogs() {
        return DownloadLogs;
    }

    /**
     * Appends one entry, creating the list on the first call; entries keep insertion order.
     */
    public void parse(DownloadLog data) {
        if (this.DownloadLogs == null) {
            this.DownloadLogs = new ArrayList<>();
        }
        this.DownloadLogs.add(data);
    }

    @Override
    @NonNull
    public String toString() {
        // The list becomes DownloadRecord via fastjson JSON, then ArchiveUtils.compressString,
        // then CodecUtils.encode. org.json drops keys whose value is null, so an unset Ticket or
        // CultureInfo is left out.
        JSONObject obj = new JSONObject();
        try {
            obj.put("CultureInfo", this.CultureInfo);
            obj.put("Ticket", this.Ticket);
            obj.put("DownloadRecord", CodecUtils.encode(ArchiveUtils.compressString(JSON.toJSONString(this.DownloadLogs))));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj.toString();
    }
}
