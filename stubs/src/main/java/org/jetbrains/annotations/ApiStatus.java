// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.annotations;

import java.lang.annotation.*;

public final class ApiStatus {
  private ApiStatus() {
  }

  @Documented
  @Retention(RetentionPolicy.CLASS)
  @Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD, ElementType.PACKAGE})
  public @interface Experimental {
  }

  @Documented
  @Retention(RetentionPolicy.CLASS)
  @Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD, ElementType.PACKAGE})
  public @interface ScheduledForRemoval {
    String inVersion() default "";
  }
}
