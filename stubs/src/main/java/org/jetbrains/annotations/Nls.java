// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.annotations;

import java.lang.annotation.*;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE, ElementType.TYPE,
  ElementType.PACKAGE, ElementType.TYPE_USE})
public @interface Nls {
  Capitalization capitalization() default Capitalization.NotSpecified;

  enum Capitalization {
    NotSpecified,
    Title,
    Sentence
  }
}
