/*
 * Holds one CDN entry of a download strategy: its domain, a packet size limit, a priority, a retry
 * count limit and interval, and a running count of finished downloads that
 * Strategy.sortCdnStrategies reads when ordering entries. fastjson can fill it through these
 * setters when DownloadParameter.parseFromJson parses the strategy.
 */
package com.draronex.diagnostic.fwcom.servicedriver.download;

public class CdnStrategy {
    /**
     * Grows by one on each accumulateFinishCount call. Once it reaches 5 it outranks priority in
     * Strategy's ordering, because lower counts sort as 0.
     */
    private int finishCount;
    private String Domain;
    private int PacketSizeLimit;
    private int Priority;
    private String Func;
    private int RetriesNumLimit;
    private int RetriesInterval;

    public void accumulateFinishCount() {
        this.finishCount++;
    }

    public String getDomain() {
        return Domain;
    }

    public int getFinishCount() {
        return finishCount;
    }

    public String getFunc() {
        return Func;
    }

    public int getPacketSizeLimit() {
        return PacketSizeLimit;
    }

    public int getPriority() {
        return Priority;
    }

    public int getRetriesInterval() {
        return RetriesInterval;
    }

    public int getRetriesNumLimit() {
        return RetriesNumLimit;
    }

    public void setDomain(String domain) {
        Domain = domain;
    }

    public void setFinishCount(int finishCount) {
        this.finishCount = finishCount;
    }

    public void setFunc(String func) {
        Func = func;
    }

    public void setPacketSizeLimit(int packetSizeLimit) {
        PacketSizeLimit = packetSizeLimit;
    }

    public void setPriority(int priority) {
        Priority = priority;
    }

    public void setRetriesInterval(int retriesInterval) {
        RetriesInterval = retriesInterval;
    }

    public void setRetriesNumLimit(int retriesNumLimit) {
        RetriesNumLimit = retriesNumLimit;
    }
}
