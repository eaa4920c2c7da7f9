/*
 * Kept at run time for reflection; minVersion has no default, so each annotated field must state
 * it.
 */
package com.quanetia.chineselistener.publicstore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The first contents version that holds the field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface VersionField {
  int minVersion();
}
