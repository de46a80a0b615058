/*
 * Writes a grid panel plus buttons and a focus value as JSON, reusing the grid row and DTC button
 * array serializers.
 */
package com.draronex.appcore.diagnosis.message;

import java.util.Locale;

public class ShelfMessage extends GridMessage {
    public DTCMessage.ButtonItem[] buttons;
    public int focus;

    @Override
    public String toJsonString() {
        return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"rows\":%s,\"buttons\":%s,\"focus\":%s}",
            title, GridRow.toJsonArrayString(rows), DTCMessage.ButtonItem.toJsonArrayString(buttons), focus);
    }

}
