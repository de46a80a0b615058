/*
 * Adds icon display fields to IDMMappingModel; IbmBindHandler's reflective _IBM writes ignore
 * these subclass fields.
 */
package app.ibm;

import com.draronex.appcore.database.IDMMappingModel;

public final class IdmIconModel extends IDMMappingModel {

    public String headUrl;//head image
    public String sid;
    public String url;
    public boolean isDisplayIcon = false;// display icon layer
}
