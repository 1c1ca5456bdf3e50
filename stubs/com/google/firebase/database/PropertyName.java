// Stand-in for com.google.firebase.database.PropertyName (Firebase is not served by Maven Central).
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the key under which a property is stored. On a getter or setter it names that property;
 * on a field (of any visibility) it names the property of the same name as the field, so a field
 * mId annotated "id" makes getmId()/setmId() use the key "id".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface PropertyName {
    String value();
}
