/*
 * Describes an advice row with a title, a text and a URL, fixed at construction because there are
 * no setters.
 */
package com.fenletix.packking.models;

public class AdviseElement extends ListElement {

    private String mTitle;
    private String mText;
    private String mURL;

    public String getmTitle() {
        return mTitle;
    }

    public String getmText() {
        return mText;
    }

    public String getmURL() {
        return mURL;
    }

    /**
     * Only the title is exported; the text and URL are left out.
     */
    @Override
    public String getExportString() {
        return getmTitle();
    }

    public AdviseElement(String mTitle, String mText, String mURL) {
        this.mTitle = mTitle;
        this.mText = mText;
        this.mURL = mURL;
    }
    @Override
    public int getType() {
        return TYPE_ADVISE;
    }

}
