/*
 * Request for the latest product PDF. It extends BaseParameter directly, so it declares its own
 * Ticket instead of inheriting one.
 */
package com.draronex.dcloud.models;

public class GetLatestProductPdfParameter extends BaseParameter {
    public String Ticket;
    public String ProductSN;
    public String LanguageCode;
    public String Code;
    public long Timestamp;
}
