/*
 * Describes a section header row with an ID, a title and an int drawable reference, and exports
 * its title. The no-argument constructor leaves all three unset (null, null, 0), and only the ID
 * and the drawable have setters, so the title can be set only through the full constructor.
 */
package com.fenletix.packking.models;

public class HeaderListElement extends ListElement {

    private String headerID;
    private String headerTitle;
    private int headerDrawable;

    public String getHeaderID() {
        return headerID;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderID(String headerID) {
        this.headerID = headerID;
    }

    public int getHeaderDrawable() {
        return headerDrawable;
    }

    public void setHeaderDrawable(int headerDrawable) {
        this.headerDrawable = headerDrawable;
    }

    @Override
    public int getType() {
        return TYPE_HEADER;
    }

    @Override
    public String getExportString() {
        return getHeaderTitle();
    }

    public HeaderListElement(String headerID, String headerTitle, int headerDrawable) {
        this.headerID = headerID;
        this.headerTitle = headerTitle;
        this.headerDrawable = headerDrawable;
    }

    public HeaderListElement() {
    }

}
