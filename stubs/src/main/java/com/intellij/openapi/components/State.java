// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface State {
  String name();

  Storage[] storages() default {};

  /**
   * A folder of scheme files exported together with the component's own file (empty when there is none).
   */
  String additionalExportFile() default "";
}
