// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.usages.impl.rules;

import org.jetbrains.annotations.NotNull;

/**
 * The kind of a usage, by which a usage view groups usages.
 */
public class UsageType {
  public static final UsageType CLASS_IMPORT = new UsageType("Usage in import");
  public static final UsageType CLASS_EXTENDS_IMPLEMENTS_LIST = new UsageType("Usage in extends/implements clause");
  public static final UsageType CLASS_NEW_OPERATOR = new UsageType("New instance creation");
  public static final UsageType CLASS_INSTANCE_OF = new UsageType("Usage in instanceof");
  public static final UsageType CLASS_CAST_TO = new UsageType("Usage in cast target type");
  public static final UsageType CLASS_STATIC_MEMBER_ACCESS = new UsageType("Class static member access");
  public static final UsageType CLASS_METHOD_PARAMETER_DECLARATION = new UsageType("Method parameter declaration");
  public static final UsageType CLASS_CATCH_CLAUSE_PARAMETER_DECLARATION = new UsageType("Catch clause parameter declaration");
  public static final UsageType CLASS_METHOD_RETURN_TYPE = new UsageType("Method return type");
  public static final UsageType CLASS_FIELD_DECLARATION = new UsageType("Field declaration");
  public static final UsageType CLASS_LOCAL_VAR_DECLARATION = new UsageType("Local variable declaration");

  private final String myName;

  public UsageType(@NotNull String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
