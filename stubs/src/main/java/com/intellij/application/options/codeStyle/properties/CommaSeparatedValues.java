// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.application.options.codeStyle.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a string field whose value is a list written with commas.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CommaSeparatedValues {
}
