/*
 * Base for every list row: getType returns one of five type codes, and getExportString gives the
 * row's exported text.
 */
package com.fenletix.packking.models;

public abstract class ListElement {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_INGREDIENT = 1;
    public static final int TYPE_AD = 2;
    public static final int TYPE_LISTSETTING = 3;
    public static final int TYPE_ADVISE = 4;

    public abstract int getType();

    public abstract String getExportString();

}
