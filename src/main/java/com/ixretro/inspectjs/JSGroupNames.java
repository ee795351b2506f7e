/*
 * Holds fixed group names for inspections to return from getGroupDisplayName.
 */
package com.ixretro.inspectjs;

import org.jetbrains.annotations.NonNls;

/**
 * Names of the groups the JavaScript code inspections are listed under.
 */
public final class JSGroupNames {
  @NonNls public static final String BUGS_GROUP_NAME = "Probable bugs";
  @NonNls public static final String CONTROL_FLOW_GROUP_NAME = "Control flow issues";
  @NonNls public static final String ERRORHANDLING_GROUP_NAME = "Try statement issues";
  @NonNls public static final String NAMING_CONVENTIONS_GROUP_NAME = "Naming conventions";
  /**
   * Returned as the group of the redundant local variable inspection.
   */
  @NonNls public static final String DATA_FLOW_GROUP_NAME = "Data flow";

  private JSGroupNames() {
  }
}
