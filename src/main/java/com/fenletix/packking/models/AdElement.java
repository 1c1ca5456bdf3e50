/*
 * Marks an ad row in the list; it has no export text and returns null.
 */
package com.fenletix.packking.models;

public class AdElement extends ListElement {

    @Override
    public int getType() {
        return TYPE_AD;
    }

    @Override
    public String getExportString() {
        return null;
    }

}
