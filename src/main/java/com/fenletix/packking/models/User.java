package com.fenletix.packking.models;

/**
 * The signed-in app user. ListOverviewActivity only declares a field of this type.
 */
public class User {
}
