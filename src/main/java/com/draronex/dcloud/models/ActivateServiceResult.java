package com.draronex.dcloud.models;

/**
 * Adds a ClientID string to the IsOK flag inherited from BooleanServiceResult.
 */
public class ActivateServiceResult extends BooleanServiceResult {
    public String ClientID;
}
