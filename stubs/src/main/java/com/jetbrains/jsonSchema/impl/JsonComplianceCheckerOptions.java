// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.jsonSchema.impl;

public class JsonComplianceCheckerOptions {
  public static final JsonComplianceCheckerOptions RELAX_ENUM_CHECK = new JsonComplianceCheckerOptions(true);

  private final boolean isCaseInsensitiveEnumCheck;

  public JsonComplianceCheckerOptions(boolean caseInsensitiveEnumCheck) {
    isCaseInsensitiveEnumCheck = caseInsensitiveEnumCheck;
  }
}
