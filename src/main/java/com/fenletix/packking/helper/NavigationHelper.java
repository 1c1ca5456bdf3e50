/*
 * Declares a class with no fields, constructors or methods.
 */
package com.fenletix.packking.helper;

public class NavigationHelper {
}
