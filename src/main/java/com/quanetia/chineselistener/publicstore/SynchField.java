/*
 * Kept at run time, so reflection can read parameter and mainValue from a field; parameter has no
 * default, so every use must name it.
 */
package com.quanetia.chineselistener.publicstore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the parameter under which a field is synced; mainValue marks the key field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SynchField {
  boolean mainValue() default false;

  String parameter();
}
