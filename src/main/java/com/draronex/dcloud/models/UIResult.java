/*
 * Holds one MenuInfo with a display-type string and a string list, both read as public fields.
 */
package com.draronex.dcloud.models;

import java.util.List;

public class UIResult {

    public MenuInfo menuInfo;

    public static class MenuInfo {

        public String softwareDisplayType;

        public List<String> softwareUndisplayList;


        /**
         * Prints the list with its own toString, so a null list shows as null and an empty one as
         * [].
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("MenuInfo{");
            sb.append("softwareDisplayType='").append(softwareDisplayType).append('\'');
            sb.append(", softwareUndisplayList=").append(softwareUndisplayList);
            sb.append('}');
            return sb.toString();
        }
    }

}
