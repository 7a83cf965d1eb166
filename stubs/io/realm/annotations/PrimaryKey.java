/*
 * Stand-in for Realm's PrimaryKey annotation (the real library needs phone-only native code): a
 * small replacement written from DownFileSheet's use; marks the key field of a record.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
